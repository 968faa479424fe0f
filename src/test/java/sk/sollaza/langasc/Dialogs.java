package sk.sollaza.langasc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Answers, in order, the modal dialogs that the code under test opens, so no test waits on one:
 * a File is chosen in a file chooser, a String is typed into an input dialog and confirmed, an
 * Integer is the option chosen (JOptionPane.YES_OPTION, OK_OPTION, CANCEL_OPTION ...).
 */
class Dialogs extends Thread {

    final Object[] answers;
    final Set<Window> seen = new HashSet<Window>();
    volatile int answered;
    String lastMessage;

    Dialogs(Object... answers) {
        this.answers = answers;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            for (final Object answer : answers) {
                final JDialog d = next();
                Thread.sleep(300);
                edt(() -> answer(d, answer));
                while (d.isShowing())
                    Thread.sleep(20);
                answered++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    JDialog next() throws InterruptedException {
        while (true) {
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && seen.add(w))
                    return (JDialog) w;
            Thread.sleep(20);
        }
    }

    void answer(JDialog d, Object answer) {
        JFileChooser fc = find(d, JFileChooser.class);
        if (fc != null) {
            fc.setSelectedFile((File) answer);
            fc.approveSelection();
            return;
        }
        JOptionPane pane = find(d, JOptionPane.class);
        lastMessage = String.valueOf(pane.getMessage());
        if (answer instanceof String) {
            pane.setInputValue(answer);
            pane.setValue(JOptionPane.OK_OPTION);
        } else
            pane.setValue(answer);
    }

    static <T> T find(Component c, Class<T> type) {
        if (type.isInstance(c))
            return type.cast(c);
        if (c instanceof Container)
            for (Component child : ((Container) c).getComponents()) {
                T t = find(child, type);
                if (t != null)
                    return t;
            }
        return null;
    }

    /** Waits until every answer was given; returns the text of the last option pane. */
    String done() throws InterruptedException {
        join(10000);
        if (answered != answers.length)
            throw new AssertionError("dialogs answered: " + answered + " of " + answers.length);
        return lastMessage;
    }

    /** A private field of the object under test. */
    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o);
    }

    /** Runs the code on the event dispatch thread, as a user's action does. */
    static void edt(final Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void click(Object o, String buttonField) throws Exception {
        final AbstractButton b = field(o, buttonField);
        edt(() -> b.doClick());
    }
}
