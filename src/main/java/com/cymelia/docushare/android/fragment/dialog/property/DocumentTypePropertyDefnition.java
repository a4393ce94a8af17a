/*
 * Presents the choice of an object's type as a synthetic CMIS property definition, so it can be
 * handled like real property definitions. It is a required, single-valued ID property with id
 * "cmis:objectTypeId", editable only on creation. Its choices come from a display-name-to-type map
 * and its default from a given type. Each type it hands out is wrapped in ObjectTypeWrapper, which
 * forwards every ObjectType call to the wrapped type but bases equality, hash code and toString on
 * the type id. This lets the default value match a choice by id, even though getChoices builds new
 * wrappers on every call.
 */
package com.cymelia.docushare.android.fragment.dialog.property;

import android.util.Log;

import com.google.common.collect.Lists;
import com.cymelia.docushare.android.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;

import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Tree;
import org.apache.chemistry.opencmis.commons.data.CmisExtensionElement;
import org.apache.chemistry.opencmis.commons.definitions.Choice;
import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;
import org.apache.chemistry.opencmis.commons.definitions.TypeMutability;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.Cardinality;
import org.apache.chemistry.opencmis.commons.enums.PropertyType;
import org.apache.chemistry.opencmis.commons.enums.Updatability;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ChoiceImpl;

public class DocumentTypePropertyDefnition implements PropertyDefinition<ObjectType> {

  private static final long serialVersionUID = 2166574006687987275L;
  
  /**
   * Keys are the display names of the choices; the constructor takes a SortedMap, so getChoices
   * lists them in key order. The map is held by reference, so later changes by the caller show up
   * in the choices.
   */
  private final Map<String, ObjectType> typesByName;
  private final ObjectType defaultType;

  /**
   * defType must not be null, since both the log call and the wrapper read its id.
   */
  public DocumentTypePropertyDefnition(SortedMap<String, ObjectType> typesByName, ObjectType defType) {
      Log.v("$","Constructor defType.id=" + defType.getId() );
      // Wrapped once here, so every getDefaultValue call returns this same wrapper, in a new
      // single-element list.
      defaultType = new ObjectTypeWrapper(defType);
      this.typesByName = typesByName;
  }

  @Override
  public PropertyType getPropertyType() {
    return PropertyType.ID;
  }

  @Override
  public Cardinality getCardinality() {
    return Cardinality.SINGLE;
  }

  @Override
  public Updatability getUpdatability() {
    return Updatability.ONCREATE;
  }

  @Override
  public Boolean isInherited() {
    return false;
  }

  @Override
  public Boolean isRequired() {
    return true;
  }

  @Override
  public Boolean isQueryable() {
    return false;
  }

  @Override
  public Boolean isOrderable() {
    return false;
  }

  @Override
  public Boolean isOpenChoice() {
    return false;
  }

  @Override
  public List<ObjectType> getDefaultValue() {
    return Lists.newArrayList(defaultType);
  }

  @Override
  public List<Choice<ObjectType>> getChoices() {
      // A fresh list of new ChoiceImpl and wrapper objects is built on each call; an empty map
      // gives an empty list.
      List<Choice<ObjectType>> res = new ArrayList<Choice<ObjectType>>();
      for (Map.Entry<String, ObjectType> entry : typesByName.entrySet()) {
        ChoiceImpl<ObjectType> choice = new ChoiceImpl<ObjectType>();
        choice.setDisplayName( entry.getKey() );
        ObjectType value = entry.getValue();
        // Wrapping makes the choice equal to the default when the ids match: the default wrapper
        // for a type with id "cmis:document" equals the choice wrapper built for that type.
        choice.setValue( new ObjectTypeWrapper( value ) );
        res.add( choice );
      }
    return res;
  }

  @Override
  public String getDescription() {
    return "";
  }
  
  /**
   * Android string resource holding a localized counterpart to the empty text of getDescription.
   */
  public int getDescriptionResId(){
    return R.string.document_type_property_description;
  }

  @Override
  public String getDisplayName() {
    // Fixed English text; getDisplayNameResId gives the resource id for a localized label.
    return "Document Type";
  }
  
  public int getDisplayNameResId(){
    return R.string.document_type_property_name;
  }

  @Override
  public List<CmisExtensionElement> getExtensions() {
    // No extensions: callers get null, not an empty list.
    return null;
  }

  @Override
  public String getId() {
    // getPropertyType returns ID and this id matches PropertyTypeId.of's first ID check, so
    // DefinedProperty.of(this) is classified as OBJECT_TYPE.
    return "cmis:objectTypeId";
  }

  @Override
  public String getLocalName() {
    return "Document Type";
  }

  @Override
  public String getLocalNamespace() {
    return null;
  }

  @Override
  public String getQueryName() {
    return "cmis:objectTypeId";
  }

  /**
   * Ignored, so getExtensions keeps returning null.
   */
  @Override
  public void setExtensions(List<CmisExtensionElement> extensions) {
    // nothing

  }

  
  /**
   * Delegates all ObjectType behaviour to the wrapped type, but compares, hashes and prints by the
   * id read when the wrapper is built.
   */
  private static class ObjectTypeWrapper implements ObjectType {

    private static final long serialVersionUID = 3365103263317779062L;
    
    private final ObjectType wrapped;
    /**
     * This cached copy backs equals, hashCode and toString, while getId reads the wrapped type on
     * every call.
     */
    private final String id;

    public ObjectTypeWrapper(ObjectType wrapped) {
      this.wrapped = wrapped;
      this.id = wrapped.getId();
    }

    @Override
    public String getId() {
      return wrapped.getId();
    }

    @Override
    public String getLocalName() {
      return wrapped.getLocalName();
    }

    @Override
    public String getLocalNamespace() {
      return wrapped.getLocalNamespace();
    }

    @Override
    public String getDisplayName() {
      return wrapped.getDisplayName();
    }

    @Override
    public String getQueryName() {
      return wrapped.getQueryName();
    }

    @Override
    public String getDescription() {
      return wrapped.getDescription();
    }

    @Override
    public BaseTypeId getBaseTypeId() {
      return wrapped.getBaseTypeId();
    }

    @Override
    public String getParentTypeId() {
      return wrapped.getParentTypeId();
    }

    @Override
    public Boolean isCreatable() {
      return wrapped.isCreatable();
    }

    @Override
    public Boolean isFileable() {
      return wrapped.isFileable();
    }

    @Override
    public Boolean isQueryable() {
      return wrapped.isQueryable();
    }

    @Override
    public Boolean isFulltextIndexed() {
      return wrapped.isFulltextIndexed();
    }

    @Override
    public Boolean isIncludedInSupertypeQuery() {
      return wrapped.isIncludedInSupertypeQuery();
    }

    @Override
    public Boolean isControllablePolicy() {
      return wrapped.isControllablePolicy();
    }

    @Override
    public Boolean isControllableAcl() {
      return wrapped.isControllableAcl();
    }

    @Override
    public Map<String, PropertyDefinition<?>> getPropertyDefinitions() {
      return wrapped.getPropertyDefinitions();
    }

    @Override
    public TypeMutability getTypeMutability() {
      return wrapped.getTypeMutability();
    }

    @Override
    public List<CmisExtensionElement> getExtensions() {
      return wrapped.getExtensions();
    }

    @Override
    public void setExtensions(List<CmisExtensionElement> extensions) {
      // Passes through, so this changes the extensions of the wrapped type itself.
      wrapped.setExtensions(extensions);
    }

    @Override
    public boolean isBaseType() {
      return wrapped.isBaseType();
    }

    @Override
    public ObjectType getBaseType() {
      return wrapped.getBaseType();
    }

    @Override
    public ObjectType getParentType() {
      return wrapped.getParentType();
    }

    @Override
    public ItemIterable<ObjectType> getChildren() {
      return wrapped.getChildren();
    }

    @Override
    public List<Tree<ObjectType>> getDescendants(int depth) {
      return wrapped.getDescendants(depth);
    }

    /**
     * Hash depends only on id, which keeps it consistent with equals; a null id gives 31 * 1 + 0 =
     * 31.
     */
    @Override
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result = prime * result + ((id == null) ? 0 : id.hashCode());
      return result;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj) {
        return true;
      }
      if (obj == null) {
        return false;
      }
      // An exact class match is required, so a wrapper never equals a plain ObjectType, even one
      // with the same id.
      if (getClass() != obj.getClass()) {
        return false;
      }
      ObjectTypeWrapper other = (ObjectTypeWrapper) obj;
      if (id == null) {
        if (other.id != null) {
          return false;
        }
      } else if (!id.equals(other.id)) {
        return false;
      }
      return true;
    }

    @Override
    public String toString() {
      // Returns the id as text, which is null if the wrapped type had no id.
      return id;
    }
    
  }
}
