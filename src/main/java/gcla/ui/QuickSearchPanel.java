/*
 * Adds type-to-search to a JTree. A printable key typed in the tree opens a hidden text field, and
 * each edit selects the first leaf whose Node display name contains the text, ignoring case.
 * Opening takes a depth-first snapshot of all such leaves into paths, and selection indexes into
 * it; Up and Down move among matches with wrap-around. Escape or losing focus hides the field,
 * scrolls to the chosen leaf and returns focus to the tree.
 */
package gcla.ui;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public final class QuickSearchPanel extends JPanel {
    private final JTextField textField;
    private final QuickSearchListener scl = new QuickSearchListener();
    private final JTree tree;
    private final List<TreePath> paths = new ArrayList<>();
    /**
     * Index into paths of the current match, set from the tree's selection when the panel opens.
     */
    private int selection;

    //--------------------------------------------------------------------------

    public QuickSearchPanel(JTree tree) {
        super( new BorderLayout() );
        this.tree = tree;
        textField = new JTextField();

        add(textField, BorderLayout.CENTER );

        setVisible(false);

        initListeners(tree);

        textField.addFocusListener(scl);
        textField.addKeyListener(scl);
        textField.getDocument().addDocumentListener(scl);
    }

    //--------------------------------------------------------------------------

    private void initListeners(JTree tree) {
        // Every key listener already on the tree is removed, so TreeKeyAdapter is the only one at
        // this point; key bindings are not listeners and stay.
        for ( KeyListener keyListener : tree.getListeners(KeyListener.class) ) {
            tree.removeKeyListener(keyListener);
        }
        tree.addKeyListener( new TreeKeyAdapter() );
    }

    //--------------------------------------------------------------------------

    private void hidePanel() {
        if ( !isVisible() ) {
            return;
        }

        // Marked hidden before the rest, so a nested call, such as one from focusLost, stops at
        // the guard above.
        setVisible(false);
        if ( tree.getModel().getRoot() == null ) {
            return;
        }

        if ( !paths.isEmpty() ) {
            Rectangle pathBounds = tree.getPathBounds(paths.get(selection));
            // Scrolls to the row's vertical span at x 0, so the tree does not move sideways. A
            // leaf in a collapsed branch has no row, and nothing is scrolled.
            if ( pathBounds != null ) {
                tree.scrollRectToVisible(new Rectangle(0, pathBounds.y, 10, pathBounds.height));
            }
        }
        // The snapshot is dropped so the next opening rebuilds it from the current tree.
        paths.clear();
        tree.requestFocus();
    }

    //--------------------------------------------------------------------------

    private void showPanel() {
        if ( isVisible() ) {
            return;
        }

        setVisible(true);
        textField.requestFocus();
        if ( tree.getModel().getRoot() == null ) {
            return;
        }

        // The casts below need a DefaultTreeModel with DefaultMutableTreeNode nodes. The search
        // starts at the selected leaf if it is among those collected, and otherwise at the first.
        selection = 0;
        DefaultTreeModel model = (DefaultTreeModel) tree.getModel();
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) model.getRoot();
        Enumeration<?> e = root.depthFirstEnumeration();
        while ( e.hasMoreElements() ) {
            DefaultMutableTreeNode treeNode = (DefaultMutableTreeNode) e.nextElement();
            // Only leaves holding a Node are collected, which is what lets selectIfMatches cast
            // the user object.
            if ( treeNode.isLeaf() && treeNode.getUserObject() instanceof Node ) {
                TreePath treePath = new TreePath(treeNode.getPath());
                if ( treePath.equals(tree.getSelectionPath()) ) {
                    selection = paths.size();
                }
                paths.add(treePath);
            }
        }
    }

    //--------------------------------------------------------------------------

    private void selectNode(String text) {
        text = text.toLowerCase();
        // Starts at the current match, so it stays selected while it still contains the text; with
        // 5 paths and selection 3 the order is 3, 4, 0, 1, 2. An empty text matches the first leaf
        // checked.
        for ( int i = selection; i < paths.size(); i++ ) {
            if ( selectIfMatches(i, text) ) {
                return;
            }
        }

        for ( int i = 0; i < selection; i++ ) {
            if ( selectIfMatches(i,text) ) {
                return;
            }
        }
    }

    //--------------------------------------------------------------------------

    private void selectNext(String text) {
        text = text.toLowerCase();
        // Starts after the current match and wraps up to and including it: with 5 paths and
        // selection 3 the order is 4, 0, 1, 2, 3. Math.min keeps the second loop empty when paths
        // is empty.
        for ( int i = selection+1; i < paths.size(); i++ ) {
            if ( selectIfMatches(i, text) ) {
                return;
            }
        }

        for ( int i = 0; i < Math.min(selection+1, paths.size()); i++ ) {
            if ( selectIfMatches(i,text) ) {
                return;
            }
        }
    }

    //--------------------------------------------------------------------------

    private void selectPrev(String text) {
        text = text.toLowerCase();
        // Mirror of selectNext: with 5 paths and selection 3 the order is 2, 1, 0, 4, 3, ending on
        // the current match.
        for ( int i = selection-1; i >= 0; i-- ) {
            if ( selectIfMatches(i, text) ) {
                return;
            }
        }

        for ( int i = paths.size()-1; i >= selection; i-- ) {
            if ( selectIfMatches(i,text) ) {
                return;
            }
        }
    }

    //--------------------------------------------------------------------------

    private boolean selectIfMatches(int idx, String text) {
        TreePath path = paths.get(idx);
        DefaultMutableTreeNode tn = (DefaultMutableTreeNode) path.getLastPathComponent();
        Node userObject = (Node) tn.getUserObject();
        if ( userObject.getDisplayName().toLowerCase().contains(text) ) {
            // Updates selection so the next search or hidePanel starts from this leaf.
            selection = idx;
            tree.setSelectionPath(path);
            tree.scrollPathToVisible(path);
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------

    private class QuickSearchListener extends KeyAdapter implements FocusListener, DocumentListener {
        @Override public void keyPressed(KeyEvent e) {
            int keyCode = e.getKeyCode();
            switch ( keyCode ) {
                case KeyEvent.VK_ESCAPE:
                    hidePanel();
                    // Consumed so the text field does not also act on these keys.
                    e.consume();
                    break;
                case KeyEvent.VK_UP:
                    selectPrev(textField.getText());
                    e.consume();
                    break;
                case KeyEvent.VK_DOWN:
                    selectNext(textField.getText());
                    e.consume();
                    break;
                default:
                    super.keyPressed(e);
                    break;
            }
        }

        @Override public void focusGained(FocusEvent e) {
        }

        @Override public void focusLost(FocusEvent e) {
            // Any focus loss from the field closes the search.
            hidePanel();
        }

        @Override public void insertUpdate(DocumentEvent e) {
            selectNode(textField.getText());
        }

        @Override public void removeUpdate(DocumentEvent e) {
            selectNode(textField.getText());
        }

        @Override public void changedUpdate(DocumentEvent e) {
            selectNode(textField.getText());
        }
    }

    //--------------------------------------------------------------------------

    private class TreeKeyAdapter extends KeyAdapter {
        private boolean armed = false;

        //---------------------------------------------------------------------------

        @Override public void keyPressed(KeyEvent e) {
            int modifiers = e.getModifiers();
            int keyCode   = e.getKeyCode();
            // Lets through only keys with no modifier or with Shift alone; Ctrl, Alt and other
            // combinations are ignored here.
            if ( modifiers > 0 && modifiers != KeyEvent.SHIFT_MASK ) {
                return;
            }
            // Action keys such as arrows and function keys, control characters such as Enter or
            // Backspace, a bare Shift and Escape do not open the search.
            if ( e.isActionKey() ) {
                return;
            }
            char c = e.getKeyChar();
            if ( Character.isISOControl(c) || keyCode == KeyEvent.VK_SHIFT || keyCode == KeyEvent.VK_ESCAPE ) {
                return;
            }
            // The press only arms the adapter; the character itself is taken from the keyTyped
            // event that follows.
            armed = true;
            e.consume();
        }

        //---------------------------------------------------------------------------

        @Override public void keyTyped(KeyEvent e) {
            if ( armed ) {
                // The panel must open first, because setText then fires insertUpdate, which
                // searches the paths showPanel has just collected. The text is replaced, so the
                // search begins with this single character.
                showPanel();
                KeyStroke stroke = KeyStroke.getKeyStrokeForEvent(e);
                textField.setText( String.valueOf(stroke.getKeyChar()) );
                e.consume();
                armed = false;
            }
        }

    }
}
