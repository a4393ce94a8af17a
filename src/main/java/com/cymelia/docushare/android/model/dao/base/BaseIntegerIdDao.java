package com.cymelia.docushare.android.model.dao.base;

import android.content.Context;

import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import java.util.Collection;

/**
 * Stores data in shared preferences, getting ID as an integer.
 *
 * @param <Entity> base type for all the class to be stored.
 */
public abstract class BaseIntegerIdDao<Entity> extends BaseDao<Entity> {
	/**
	 * @param context     starting context.
	 * @param dataDaoClass  derived class instance.
	 * @param entityClass entity class instance.
	 */
	public BaseIntegerIdDao(Context context, Class<? extends BaseDao<Entity>> dataDaoClass, Class<Entity> entityClass) {
		super(context, dataDaoClass, entityClass);
	}

	/**
	 * @param context     starting context.
	 * @param dataDaoClass  derived class instance.
	 * @param sub name of sub-storage.
	 * @param entityClass entity class instance.
	 */
	public BaseIntegerIdDao(Context context, Class<? extends BaseDao<Entity>> dataDaoClass, String sub,
			Class<Entity> entityClass) {
		super(context, dataDaoClass, sub, entityClass);
	}

	/**
	 * Every int-keyed method converts through here, so an override changes all keys consistently;
	 * by default 100000 becomes "100000".
	 */
	protected String idAsString(final int id) {
		return String.valueOf(id);
	}

	protected abstract int getIntId(final Entity entity);

	@Override
	protected String getId(final Entity entity) {
		// The integer id becomes the preferences key, so put, get(int) and del(int) address the
		// same entry.
		return idAsString(getIntId(entity));
	}

	/**
	 * @param id entity ID.
	 * @return entity associated with specified ID, from this data storage.
	 */
	public Entity get(final int id) {
		return get(idAsString(id));
	}

	/**
	 * Delete entity from this storage by its ID.
	 *
	 * @param Ids list of IDs.
	 */
	public void delAll(final Collection<Integer> Ids) {
		// The transformed view is converted lazily while del iterates; an empty collection writes
		// nothing, and a null element fails on unboxing with NullPointerException.
		del(Collections2.transform(Ids, new Function<Integer, String>() {
			@Override
			public String apply(final Integer id) {
				return idAsString(id);
			}
		}));
	}

	/**
	 * Delete the item from this storage by its ID.
	 *
	 * @param id entity ID.
	 */
	public void del(final int id) {
		del(idAsString(id));
	}
}
