/*
 * Stand-in for the document server: the OpenCMIS InMemory repository with the users, the ds:
 * properties and the ds:URL type that the app relies on, and a little seed content.
 */
package com.cymelia.docushare.server;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.data.Properties;
import org.apache.chemistry.opencmis.commons.definitions.MutableDocumentTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.MutableTypeDefinition;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisUnauthorizedException;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertiesImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyIdImpl;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.PropertyStringImpl;
import org.apache.chemistry.opencmis.commons.server.CallContext;
import org.apache.chemistry.opencmis.commons.server.CmisService;
import org.apache.chemistry.opencmis.inmemory.ConfigConstants;
import org.apache.chemistry.opencmis.inmemory.DummyCallContext;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.inmemory.storedobj.api.ObjectStore;
import org.apache.chemistry.opencmis.server.support.TypeDefinitionFactory;
import org.apache.chemistry.opencmis.server.support.TypeManager;

/**
 * Builds the OpenCMIS InMemory repository named in the settings. It adds the ds: property
 * definitions and the ds:URL type to the document and folder types, blanks the root folder's name
 * and seeds one folder holding a text document. init must run before getService, which checks the
 * password against the users map and wraps the InMemory service in DsService.
 */
public class DsServiceFactory extends InMemoryServiceFactoryImpl {

	private static final TypeDefinitionFactory TYPES = TypeDefinitionFactory.newInstance();

	/** "domain/username" to password. */
	private final Map<String, String> users;

	private String repositoryId;

	public DsServiceFactory(Map<String, String> users) {
		this.users = users;
	}

	@Override
	public void init(Map<String, String> parameters) {
		super.init(parameters);
		repositoryId = parameters.get(ConfigConstants.REPOSITORY_ID);
		TypeManager types = getStoreManger().getTypeManager(repositoryId);
		MutableDocumentTypeDefinition document = (MutableDocumentTypeDefinition) types.getTypeById("cmis:document").getTypeDefinition();
		MutableTypeDefinition folder = (MutableTypeDefinition) types.getTypeById("cmis:folder").getTypeDefinition();
		// The app checks in new versions of any document and lists its versions.
		document.setIsVersionable(true);
		for (MutableTypeDefinition type : Arrays.asList(document, folder)) {
			type.addPropertyDefinition(property(DsService.SUMMARY, "Summary", PropertyType.STRING, Cardinality.SINGLE, Updatability.READWRITE));
			type.addPropertyDefinition(property(DsService.PATHS, "Paths to root", PropertyType.STRING, Cardinality.MULTI, Updatability.READONLY));
		}
		document.addPropertyDefinition(property(DsService.SNIPPET, "Content snippet", PropertyType.STRING, Cardinality.SINGLE, Updatability.READONLY));
		MutableTypeDefinition url = TYPES.createChildTypeDefinition(document, "ds:URL");
		url.setDisplayName("URL");
		url.addPropertyDefinition(property(DsService.URL, "URL", PropertyType.URI, Cardinality.SINGLE, Updatability.READWRITE));
		types.addTypeDefinition(url, false);
		// The app shows an unnamed folder, the root, as the account.
		store().getRootFolder().setName("");
		seed();
	}

	@Override
	public CmisService getService(CallContext context) {
		if (!authenticate(context.getUsername(), context.getPassword())) {
			throw new CmisUnauthorizedException("Unknown user or wrong password");
		}
		DsService service = new DsService(super.getService(context), store());
		service.setCallContext(context);
		return service;
	}

	boolean authenticate(String user, String password) {
		// A null password or an unknown user fails, and the match is exact.
		return password != null && password.equals(users.get(user));
	}

	private ObjectStore store() {
		return getStoreManger().getObjectStore(repositoryId);
	}

	/** A folder with a text document, so that a fresh server has something to browse. */
	private void seed() {
		// Calls super.getService directly, so seeding skips the password check.
		CmisService service = super.getService(new DummyCallContext());
		String folderId = service.createFolder(repositoryId, properties("cmis:folder", "Welcome", "Sample folder"),
				store().getRootFolder().getId(), null, null, null, null);
		byte[] text = "Welcome to the document server. This text document can be opened, searched, e-mailed and printed.\n"
				.getBytes(StandardCharsets.UTF_8);
		service.createDocument(repositoryId, properties("cmis:document", "Readme.txt", "A text document"), folderId,
				new ContentStreamImpl("Readme.txt", BigInteger.valueOf(text.length), "text/plain", new ByteArrayInputStream(text)),
				VersioningState.MAJOR, null, null, null, null);
	}

	private static PropertyDefinition<?> property(String id, String name, PropertyType type, Cardinality cardinality,
			Updatability updatability) {
		return TYPES.createPropertyDefinition(id, name, name, type, cardinality, updatability, false, false, true, false);
	}

	private static Properties properties(String typeId, String name, String summary) {
		PropertiesImpl properties = new PropertiesImpl();
		properties.addProperty(new PropertyIdImpl(PropertyIds.OBJECT_TYPE_ID, typeId));
		properties.addProperty(new PropertyStringImpl(PropertyIds.NAME, name));
		properties.addProperty(new PropertyStringImpl(DsService.SUMMARY, summary));
		return properties;
	}
}
