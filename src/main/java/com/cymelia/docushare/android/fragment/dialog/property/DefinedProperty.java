/*
 * Pairs a CMIS property definition with the PropertyTypeId that PropertyTypeId.of derives from it,
 * and adds Guava helpers for collections of these pairs. BUILDER adapts the static factory so a
 * list of definitions can be transformed into DefinedProperty objects. The two nested predicates
 * then filter such collections by classification: one keeps entries whose id differs from one
 * given id, the other keeps entries outside a given set.
 */
package com.cymelia.docushare.android.fragment.dialog.property;

import com.google.common.base.Function;
import com.google.common.base.Predicate;

import java.util.Set;

import org.apache.chemistry.opencmis.commons.definitions.PropertyDefinition;

public class DefinedProperty {

  /**
   * Stateless adapter over of, so one shared instance can serve any number of transforms.
   */
  public static final Function<PropertyDefinition<?>, DefinedProperty> BUILDER = new Function<PropertyDefinition<?>, DefinedProperty>() {

    @Override
    public DefinedProperty apply(PropertyDefinition<?> propertyDefinition) {
      return DefinedProperty.of(propertyDefinition);
    }
    
  };

  /**
   * Classification is fixed at construction, e.g. a STRING definition whose id ends in "$MENU" is
   * stored with MENU.
   */
  public static DefinedProperty of(PropertyDefinition<?> propertyDefinition) {
    return new DefinedProperty(PropertyTypeId.of(propertyDefinition), propertyDefinition);
  }

  public final PropertyTypeId propertyTypeId;
  public final PropertyDefinition<?> propertyDefinition;

  public DefinedProperty(PropertyTypeId propertyTypeId, PropertyDefinition<?> propertyDefinition) {
    this.propertyTypeId = propertyTypeId;
    this.propertyDefinition = propertyDefinition;
  }

  public static class DistinctId implements Predicate<DefinedProperty> {

    private final PropertyTypeId propertyTypeId;

    public DistinctId(PropertyTypeId propertyTypeId) {
      this.propertyTypeId = propertyTypeId;
    }

    @Override
    public boolean apply(DefinedProperty definedProperty) {
      // True means keep: DistinctId.of(PropertyTypeId.UNKNOWN) passes every entry except those
      // classified as UNKNOWN.
      return !propertyTypeId.equals(definedProperty.propertyTypeId);
    }

    public static DistinctId of(PropertyTypeId propertyTypeId) {
      return new DistinctId(propertyTypeId);
    }

  }
  
  public static class NotOneOfIds implements Predicate<DefinedProperty> {

    /**
     * The caller's set is held by reference, so later changes to it change what this predicate
     * filters.
     */
    private final Set<PropertyTypeId> ids;

    public NotOneOfIds(Set<PropertyTypeId> ids) {
      this.ids = ids;
    }

    @Override
    public boolean apply(DefinedProperty definedProperty) {
      return !ids.contains(definedProperty.propertyTypeId);
    }

    
  }
  
}
