package com.cymelia.docushare.android.fragment.view.item;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * to encapsulate some items and have one adapter for it
 * on this level, type describe item type and id
 * 
 * @param <Type> - type of item
 * @param <ItemType1> - first item type(variant)
 * @param <ItemType2> - second item type(variant)
 */
public abstract class BaseViewItem<Type extends Enum<?>, ItemType1, ItemType2> {

    public final Type type;
    public final ItemType1 item1;
    public final ItemType2 item2;

    /**
     * type is not null valued
     * either @param item1 or @param item2 is null valued
     */
    protected BaseViewItem(Type type, ItemType1 item1, ItemType2 item2) {
        super();
        // type must be non-null; Preconditions.checkNotNull throws NullPointerException otherwise.
        this.type = Preconditions.checkNotNull(type);

        // either item1 or item2 is null valued
        Preconditions.checkArgument(item1 == null || item2 == null
                , "at least one item must be null");
        // Together with the check above, exactly one of item1 and item2 is set, so equals and
        // toString can branch on which one is null.
        Preconditions.checkArgument(item1 != null || item2 != null
                , "at least one item must be not null");
        this.item1 = item1;
        this.item2 = item2;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || !(o instanceof BaseViewItem)) return false;

        BaseViewItem<Type, ItemType1, ItemType2> that = (BaseViewItem<Type, ItemType1, ItemType2>) o;

        // Enum constants are singletons, so comparing references is enough.
        if (type != that.type) return false;

        // Items match by the id of whichever variant is set, not by identity. A reloaded object
        // with the same id is equal.
        if (item1 == null) {
            return (that.item1 == null) && Objects.equal(getItem2Id(this.item2), getItem2Id(that.item2));
        }

        if (item2 == null) {
            return (that.item2 == null) && Objects.equal(getItem1Id(this.item1), getItem1Id(that.item1));
        }

        //either one of item1 or item2 is null valued
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(type,
                item1 != null ? getItem1Id(item1) : null,
                item2 != null ? getItem2Id(item2) : null);
    }

    @Override
    public String toString() {
        // Delegates to whichever item is set.
        if (item1 != null) {
            return item1.toString();
        } else if (item2 != null) {
            return item2.toString();
        }
        return super.toString();
    }

    protected abstract Object getItem1Id(ItemType1 item);

    protected abstract Object getItem2Id(ItemType2 item);
}
