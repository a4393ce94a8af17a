package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Maps;
import com.google.gson.Gson;
import com.cymelia.docushare.android.model.preferences.BaseSharedPreferences;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores data in shared preferences, getting ID as a string.
 * <p/>
 * Data is serialized using JSON.
 *
 * @param <Entity> base type for all the class to be stored.
 */
public abstract class BaseDao<Entity> extends BaseSharedPreferences {
    /**
     * Function to get entity instance from JSON-string.
     */
    private final Function<Object, Entity> toEntity = new Function<Object, Entity>() {
        @SuppressWarnings("unchecked")
        @Override
        public Entity apply(final Object json) {
            // The cast holds because filterValues passes on only String values.
            return data((String) json);
        }
    };

    /**
     * JSON serializer/deserializer.
     */
    private final Gson gson = new Gson();

    /**
     * Type of entity stored in this storage.
     */
    private final Class<Entity> entityClass;

    /**
     * @param context     starting context.
     * @param dataDaoClass  derived class instance.
     * @param entityClass entity class instance.
     */
    public BaseDao(final Context context, Class<? extends BaseDao<Entity>> dataDaoClass,
            final Class<Entity> entityClass) {
        // The preferences file takes the DAO class's simple name, so renaming that class leaves
        // earlier entities in a file nothing reads.
        super(context, dataDaoClass);
        this.entityClass = Preconditions.checkNotNull(entityClass);
    }

    /**
     * @param context     starting context.
     * @param dataDaoClass derived class instance.
     * @param sub name of sub-storage.
     * @param entityClass entity class instance.
     */
    public BaseDao(final Context context, Class<? extends BaseDao<Entity>> dataDaoClass,
            final String sub, final Class<Entity> entityClass) {
        // With a sub-storage the file becomes "<SimpleName>-<sub>", keeping its keys apart from
        // the plain file of the same class.
        super(context, dataDaoClass, sub);
        this.entityClass = Preconditions.checkNotNull(entityClass);
    }

    /**
     * @return ID associated with passed entity.
     */
    protected abstract String getId(final Entity entity);

    /**
     * Save entity into this storage using its ID.
     */
    public void put(final Entity entity) {
        put(id(entity), json(entity));
    }

    /**
     * Save list of entities into this storage using their IDs.
     */
    public void put(final Collection<Entity> list) {
        // One editor and a single apply for the whole collection; an empty collection still
        // applies an empty edit.
        final SharedPreferences.Editor edit = edit();
        for (final Entity entity : list) {
            edit.putString(id(entity), json(entity));
        }
        edit.apply();
    }

    /**
     * @param id entity ID.
     * @return entity associated with specified ID, from this data storage.
     */
    public Entity get(final String id) {
        // A missing ID yields null, not an exception.
        return data(preferences.getString(id, null));
    }

    /**
     * Delete entity from this storage by its ID.
     *
     * @param list list of IDs.
     */
    public void del(final Collection<String> list) {
        // An empty list skips creating an editor and writing.
        if (!list.isEmpty()) {
            final SharedPreferences.Editor edit = edit();
            for (final String id : list) {
                edit.remove(id);
            }
            edit.apply();
        }
    }

    /**
     * Delete entity from this storage by its ID.
     *
     * @param id entity ID.
     */
    public void del(final String id) {
        edit().remove(id).apply();
    }

    /**
     * Delete entity from this storage.
     *
     * @param entity entity to delete.
     */
    public void del(final Entity entity) {
        del(id(entity));
    }

    /**
     * @return set of entity IDs.
     */
    public Set<String> keySet() {
        // Keys sort as strings, so "1000" comes before "999".
        return ImmutableSortedSet.copyOf(filtered().keySet());
    }

    /**
     * @return list of entities.
     */
    public List<Entity> asList() {
        // Copying deserializes every entry now; the result does not follow later changes.
        return ImmutableList.copyOf(filteredValues());
    }

    /**
     * @return map of entities.
     */
    public Map<String, Entity> asMap() {
        return ImmutableMap.copyOf(filtered());
    }

    /**
     * @return size of the storage.
     */
    public int size() {
        // Counts stored JSON strings without deserializing them.
        return filterValues().size();
    }

    /**
     * @return map of IDs to entities.
     */
    public Map<String, Entity> filtered() {
        // Lazy view: every value read parses its JSON again. Use asMap or asList for a one-time
        // snapshot.
        return Maps.transformValues(filterValues(), toEntity);
    }

    /**
     * @return collection of entities.
     */
    public Collection<Entity> filteredValues() {
        return filtered().values();
    }

    /**
     * @return map of IDs to JSON-data strings.
     */
    @SuppressWarnings("unchecked")
    private Map<String, ?> filterValues() {
        final Predicate<Object> string = Predicates.instanceOf(String.class);

        // Null and non-string entries are skipped, so only JSON strings reach Gson and the copies
        // in asMap never hold a null value.
        return Maps.filterValues(preferences.getAll(), Predicates.and(Predicates.notNull(), string));
    }

    /**
     * Save JSON entity data to this storage.
     *
     * @param id   entity ID.
     * @param json serialized entity data in JSON format.
     */
    private void put(final String id, final String json) {
        putValue(id, json);
    }

    /**
     * @return entity as JSON-serialized string.
     */
    private String json(final Entity entity) {
        // A null entity maps to null.
        return entity == null ? null : gson.toJson(entity);
    }

    /**
     * @param json JSON-object.
     * @return deserialized instance of entity.
     */
    private Entity data(final String json) {
        // A null string means the key was absent and is returned as null without calling Gson.
        return json == null ? null : gson.fromJson(json, entityClass);
    }

    /**
     * @param entity entity to delete.
     * @return entity ID.
     */
    private String id(final Entity entity) {
        // A null entity gives a null ID, so getId implementations never receive null.
        return entity == null ? null : getId(entity);
    }
}
