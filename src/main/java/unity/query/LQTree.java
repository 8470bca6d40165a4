/*
 * Holds a logical query tree's root and a list of its join nodes, and offers two recursive walks
 * over LQNode children. validateTree points each child back at the node that holds it, which code
 * reading the parent, such as LQSubQueryNode.buildOperator, depends on. printTree dumps a subtree
 * to standard output for inspection.
 */
package unity.query;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A logical query tree: its root node and the join nodes found while building it.
 */
public class LQTree implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Root of the tree */
    private LQNode root;

    /** Join nodes of the tree */
    private ArrayList<LQJoinNode> joinList = new ArrayList<LQJoinNode>();

    /**
     * Constructs a tree.
     *
     * @param root root node
     */
    public LQTree(LQNode root) {
        this.root = root;
    }

    /** @return the root node */
    public LQNode getRoot() {
        return root;
    }

    /** @param root the root node */
    public void setRoot(LQNode root) {
        this.root = root;
    }

    /** @return the join nodes of the tree */
    public ArrayList<LQJoinNode> getJoinList() {
        // The list itself is returned, so additions through it change this tree's join list.
        return joinList;
    }

    /** @param joinList the join nodes of the tree */
    public void setJoinList(ArrayList<LQJoinNode> joinList) {
        this.joinList = joinList;
    }

    /**
     * Prints the tree to standard output.
     */
    public void print() {
        printTree(root, 0);
    }

    /**
     * Prints a subtree to standard output, one node a line, children indented.
     *
     * @param node root of the subtree
     * @param indent number of spaces before the node
     */
    public static void printTree(LQNode node, int indent) {
        // Depth d gives 3*d leading spaces; a node two levels below the root is printed after 6
        // spaces.
        StringBuilder line = new StringBuilder();

        for (int i = 0; i < indent; i++) {
            line.append(' ');
        }
        // A null node prints as "null" and, by the guard on the loop below, has no children to
        // visit.
        System.out.println(line.append(node));

        for (int i = 0; i < (node == null ? 0 : node.getNumChildren()); i++) {
            printTree(node.getChild(i), indent + 3);
        }
    }

    /**
     * Checks a tree before its local queries are built: the parent of every node is made the
     * node that holds it as a child.
     *
     * @param node root of the tree
     */
    public static void validateTree(LQNode node) {
        // node itself must not be null, while null children are skipped rather than descended
        // into; recursion goes as deep as the tree is tall.
        for (int i = 0; i < node.getNumChildren(); i++) {
            LQNode child = node.getChild(i);

            if (child != null) {
                // Set before recursing, so every node at every depth ends up pointing at its
                // holder, replacing any earlier parent.
                child.setParent(node);
                validateTree(child);
            }
        }
    }
}
