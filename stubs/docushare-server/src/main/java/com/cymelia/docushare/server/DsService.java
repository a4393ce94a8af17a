/*
 * Stand-in for the document server: wraps the OpenCMIS InMemory service with what the app relies
 * on and the InMemory server lacks: the computed ds: properties, check-in of a document that was
 * not checked out, and allowable actions that follow the object's ACL.
 */
package com.cymelia.docushare.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.chemistry.opencmis.commons.data.Acl;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.data.ExtensionsData;
import org.apache.chemistry.opencmis.commons.data.ObjectData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderData;
import org.apache.chemistry.opencmis.commons.data.ObjectInFolderList;
import org.apache.chemistry.opencmis.commons.data.ObjectList;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.data.PropertyData;
import org.apache.chemistry.opencmis.commons.enums.Action;
import org.apache.chemistry.opencmis.commons.enums.IncludeRelationships;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.commons.spi.Holder;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Content;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.DocumentVersion;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Filing;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.Folder;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.StoredObject;
import org.apache.chemistry.opencmis.inmemory.storedobj.impl.ObjectStoreImpl;
import org.apache.chemistry.opencmis.server.support.wrapper.AbstractCmisServiceWrapper;

public class DsService extends AbstractCmisServiceWrapper {

	static final String PATHS = "ds:paths_to_root$PATHS_TO_ROOT";
	static final String SUMMARY = "ds:summary$STRING";
	static final String URL = "ds:url$URL";
	static final String SNIPPET = "ds:contentSnippet$STRING";

	/** CONTAINS('\'terms\''), as the app writes it. */
	private static final Pattern CONTAINS = Pattern.compile("CONTAINS\\('\\\\'(.*?)\\\\''\\)");

	private final ObjectStore store;

	public DsService(CmisService service, ObjectStore store) {
		super(service);
		this.store = store;
	}

	@Override
	public ObjectData getObject(String repositoryId, String objectId, String filter, Boolean includeAllowableActions,
			IncludeRelationships includeRelationships, String renditionFilter, Boolean includePolicyIds, Boolean includeAcl,
			ExtensionsData extension) {
		return add(super.getObject(repositoryId, objectId, filter, includeAllowableActions, includeRelationships,
				renditionFilter, includePolicyIds, includeAcl, extension), filter, null);
	}

	@Override
	public ObjectInFolderList getChildren(String repositoryId, String folderId, String filter, String orderBy,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			Boolean includePathSegment, BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		ObjectInFolderList children = super.getChildren(repositoryId, folderId, filter, orderBy, includeAllowableActions,
				includeRelationships, renditionFilter, includePathSegment, maxItems, skipCount, extension);
		for (ObjectInFolderData child : children.getObjects()) {
			add(child.getObject(), filter, null);
		}
		return children;
	}

	@Override
	public List<ObjectData> getAllVersions(String repositoryId, String objectId, String versionSeriesId, String filter,
			Boolean includeAllowableActions, ExtensionsData extension) {
		List<ObjectData> versions = super.getAllVersions(repositoryId, objectId, versionSeriesId, filter,
				includeAllowableActions, extension);
		for (ObjectData version : versions) {
			add(version, filter, null);
		}
		return versions;
	}

	/**
	 * The repository answers the query without the ds: columns, which it does not store; they are
	 * added to each result from the object.
	 */
	@Override
	public ObjectList query(String repositoryId, String statement, Boolean searchAllVersions,
			Boolean includeAllowableActions, IncludeRelationships includeRelationships, String renditionFilter,
			BigInteger maxItems, BigInteger skipCount, ExtensionsData extension) {
		Matcher contains = CONTAINS.matcher(statement);
		String terms = contains.find() ? contains.group(1) : null;
		// The app's quoted terms are a phrase, which the CMIS text search writes in double quotes.
		String query = contains.replaceAll(phrase -> Matcher.quoteReplacement("CONTAINS('\"" + phrase.group(1).replace("\"", "") + "\"')"));
		ObjectList results = super.query(repositoryId, query.replaceAll(",\\s*ds:[\\w$]+", ""), searchAllVersions,
				includeAllowableActions, includeRelationships, renditionFilter, maxItems, skipCount, extension);
		for (ObjectData result : results.getObjects()) {
			add(result, statement, terms);
		}
		return results;
	}

	/**
	 * The app checks in a new version without checking the document out first, and goes on using
	 * the document's id for the new version (it reloads the document by that id). So the new
	 * version takes the id, and the earlier version moves to the id the repository gave the new one.
	 */
	@Override
	public void checkIn(String repositoryId, Holder<String> objectId, Boolean major, Properties properties,
			ContentStream contentStream, String checkinComment, List<String> policies, Acl addAces, Acl removeAces,
			ExtensionsData extension) {
		StoredObject object = store.getObjectById(objectId.getValue());
		boolean document = object instanceof DocumentVersion && !((DocumentVersion) object).isPwc();
		if (document) {
			super.checkOut(repositoryId, objectId, extension, new Holder<Boolean>());
		}
		super.checkIn(repositoryId, objectId, major, properties, contentStream, checkinComment, policies, addAces,
				removeAces, extension);
		if (document) {
			StoredObject version = store.getObjectById(objectId.getValue());
			version.setId(object.getId());
			object.setId(objectId.getValue());
			((ObjectStoreImpl) store).storeObject(version);
			((ObjectStoreImpl) store).storeObject(object);
			objectId.setValue(version.getId());
		}
	}

	/**
	 * Adds the ds: properties that the filter (or query) asks for, and the check-in action; leaves a
	 * user without write access only the actions that read.
	 */
	private ObjectData add(ObjectData data, String filter, String terms) {
		StoredObject object = data == null ? null : store.getObjectById(data.getId());
		if (object == null) {
			return data;
		}
		PropertiesImpl properties = (PropertiesImpl) data.getProperties();
		if (wants(filter, PATHS)) {
			properties.addProperty(property(PATHS, pathsToRoot(object)));
		}
		if (terms != null && wants(filter, SNIPPET)) {
			String snippet = snippet(object, terms);
			properties.addProperty(property(SNIPPET, snippet == null ? new ArrayList<String>() : List.of(snippet)));
		}
		for (String id : new String[] { SUMMARY, URL }) {
			PropertyData<?> stored = object.getProperties() == null ? null : object.getProperties().get(id);
			if (stored != null && wants(filter, id) && !properties.getProperties().containsKey(id)) {
				properties.addProperty(stored);
			}
		}
		if (data.getAllowableActions() != null) {
			Set<Action> actions = data.getAllowableActions().getAllowableActions();
			if (!((ObjectStoreImpl) store).hasWriteAccess(getCallContext().getUsername(), object)) {
				// The repository lists the same actions whatever the ACL; a reader may only get.
				actions.removeIf(action -> !action.value().startsWith("canGet"));
			} else if (canCheckIn(object)) {
				actions.add(Action.CAN_CHECK_IN);
			}
		}
		return data;
	}

	private static boolean wants(String filter, String id) {
		return filter == null || filter.contains("*") || filter.contains(id);
	}

	private static PropertyStringImpl property(String id, List<String> values) {
		PropertyStringImpl property = new PropertyStringImpl(id, values);
		property.setQueryName(id);
		return property;
	}

	/**
	 * "id/name" of each folder above the object, with "/" starting each path. A folder has a single
	 * path, and the app puts the root before it itself.
	 */
	private List<String> pathsToRoot(StoredObject object) {
		List<String> paths = new ArrayList<>();
		if (object instanceof Filing) {
			for (String parentId : ((Filing) object).getParentIds()) {
				LinkedList<String> path = new LinkedList<>();
				for (Folder folder = (Folder) store.getObjectById(parentId); folder.getParentId() != null;
						folder = (Folder) store.getObjectById(folder.getParentId())) {
					path.addFirst(folder.getId() + "/" + folder.getName());
				}
				if (!(object instanceof Folder)) {
					path.addFirst("/");
				}
				paths.addAll(path);
			}
		}
		return paths;
	}

	/** Text around the first of the search words in a text document, each word marked with <b>. */
	private static String snippet(StoredObject object, String terms) {
		ContentStream content = object instanceof Content && ((Content) object).hasContent() ? ((Content) object).getContent() : null;
		if (content == null || content.getMimeType() == null || !content.getMimeType().startsWith("text/")) {
			return null;
		}
		String text;
		try (InputStream stream = content.getStream()) {
			text = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Pattern words = Pattern.compile(Arrays.stream(terms.trim().split("\\s+")).map(Pattern::quote).collect(Collectors.joining("|")),
				Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		Matcher match = words.matcher(text);
		if (!match.find()) {
			return null;
		}
		String around = text.substring(Math.max(0, match.start() - 100), Math.min(text.length(), match.end() + 200));
		return words.matcher(around).replaceAll("<b>$0</b>");
	}

	/** The latest version of a document that is not checked out. */
	private static boolean canCheckIn(StoredObject object) {
		if (!(object instanceof DocumentVersion) || ((DocumentVersion) object).isPwc()) {
			return false;
		}
		DocumentVersion version = (DocumentVersion) object;
		return !version.getParentDocument().isCheckedOut() && version.getParentDocument().getLatestVersion(false) == version;
	}
}
