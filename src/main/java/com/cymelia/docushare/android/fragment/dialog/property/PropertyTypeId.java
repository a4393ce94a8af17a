/*
 * Classifies CMIS property definitions into kinds, each pairing a CMIS PropertyType with a subtype
 * string, so that string and id properties can be split further by their id. of picks the
 * constant. ID properties are split by the two CMIS ids, "cmis:objectTypeId" and "cmis:objectId".
 * STRING properties are checked in turn against a hide list, the id suffixes and the name id. The
 * other handled types map one-to-one, and any type the switch does not list becomes UNKNOWN.
 */
package com.cymelia.docushare.android.fragment.dialog.property;

import com.google.common.collect.ImmutableList;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;

public enum PropertyTypeId {

	BOOLEAN(PropertyType.BOOLEAN),
	ID(PropertyType.ID),
	INTEGER(PropertyType.INTEGER),
	DATETIME(PropertyType.DATETIME),
	DECIMAL(PropertyType.DECIMAL),
	HTML(PropertyType.HTML),
	STRING(PropertyType.STRING),
	URI(PropertyType.URI),
	MENU(PropertyType.STRING, "menu"),
	EMAIL(PropertyType.STRING, "email"),
	TEXT(PropertyType.STRING, "text"),
	NAME(PropertyType.STRING, "name"),
	OBJECT_TYPE(PropertyType.ID, "cmis:objectTypeId"),
	/**
	 * UNKNOWN has a null PropertyType and the subtype "default"; of returns it both for hidden ids
	 * and for types the switch does not list.
	 */
	UNKNOWN(null),
	OBJECT_ID(PropertyType.ID, "cmis:objectId");

	public static final String ID_SUFFIX_MENU = "$MENU";
	public static final String ID_SUFFIX_EMAIL = "$EMAIL";
	public static final String ID_SUFFIX_TEXT = "$TEXT";
	
	public static final String SUBTYPE_DEFAULT = "default";
	public static final String SUBTYPE_MENU = "menu";
	public static final String SUBTYPE_EMAIL = "email";
	public static final String SUBTYPE_TEXT = "text";
	public static final String SUBTYPE_NAME = "name";
	
	/**
	 * Full ids of STRING properties that of classifies as UNKNOWN.
	 */
	private static final ImmutableList<String> IDS_TO_HIDE = ImmutableList.of(
			"ds:paths_to_root$PATHS_TO_ROOT", "ds:contentSnippet$STRING",
			"cmis:changeToken");
	
	public static String getNameId() {
		return "cmis:name";
	}
	
	public static PropertyTypeId of(PropertyDefinition<?> propertyDefinition) {
		final String id = propertyDefinition.getId();
		// Switching on the enum throws NullPointerException if the definition has no property
		// type.
		switch(propertyDefinition.getPropertyType()) {
			case BOOLEAN: return BOOLEAN;
			case ID:
				if (id.equals("cmis:objectTypeId")) return OBJECT_TYPE;
				if (id.equals("cmis:objectId")) return OBJECT_ID;
				return ID;
			case DATETIME: return DATETIME;
			case DECIMAL: return DECIMAL;
			case INTEGER: return INTEGER;
			case URI: return URI;
			case HTML: return HTML;
			case STRING:
				// The order of these checks decides ties: "a$MENU$TEXT" gives TEXT, "cmis:name"
				// gives NAME, and "a$menu" gives STRING because endsWith is case-sensitive.
				if (IDS_TO_HIDE.contains(id)) {
					return UNKNOWN;
				} else if (id.endsWith(ID_SUFFIX_MENU)) {
					return MENU;
				} else if (id.endsWith(ID_SUFFIX_EMAIL)) {
					return EMAIL;
				} else if (id.endsWith(ID_SUFFIX_TEXT)) {
					return TEXT;
				} else if (id.equals(getNameId())) {
					return NAME;
				} else {
					return STRING;
				}
				
			default: return UNKNOWN;
		}
	}
	
	public final PropertyType propertyType;
	public final String propertySubtype;

	/**
	 * Plain kinds get SUBTYPE_DEFAULT as their subtype.
	 */
	PropertyTypeId(PropertyType propertyType) {
		this(propertyType, SUBTYPE_DEFAULT);
	}

	PropertyTypeId(PropertyType propertyType, String propertySubtype) {
		this.propertyType = propertyType;
		this.propertySubtype = propertySubtype;
	}

}
