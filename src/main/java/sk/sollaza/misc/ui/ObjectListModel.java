package sk.sollaza.misc.ui;

import javax.swing.AbstractListModel;

/**
 * A list model over an array of objects; the lists show each object's toString().
 */
public class ObjectListModel extends AbstractListModel {

    private Object[] objects = new Object[0];

    /**
     * Replaces the shown objects and tells the lists that use this model. The lists keep their
     * selected indexes, which may then lie beyond the new size (see getSelectedLang).
     */
    public void setObjects(Object[] objects) {
        int size = Math.max(this.objects.length, objects.length);
        this.objects = objects;
        fireContentsChanged(this, 0, size - 1);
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
