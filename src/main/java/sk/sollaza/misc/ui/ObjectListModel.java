package sk.sollaza.misc.ui;

import javax.swing.AbstractListModel;

/**
 * A list model over an array of objects; the lists show each object's toString().
 */
public class ObjectListModel extends AbstractListModel {

    private Object[] objects = new Object[0];

    /**
     * Replaces the shown objects and tells the lists that use this model.
     */
    public void setObjects(Object[] objects) {
        int old = this.objects.length;
        this.objects = objects;
        if (old > 0)
            fireIntervalRemoved(this, 0, old - 1);
        if (objects.length > 0)
            fireIntervalAdded(this, 0, objects.length - 1);
    }

    @Override
    public int getSize() {
        return objects.length;
    }

    @Override
    public Object getElementAt(int index) {
        return objects[index];
    }
}
