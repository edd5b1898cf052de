/*
 * Stand-in for the installer host's API (not served by any registry): a screen is a Swing panel
 * with a BorderLayout that the host shows in its window, asking next() before it moves on.
 */
package com.install4j.api;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public abstract class CustomScreen extends JPanel {

    public CustomScreen() {
        super(new BorderLayout());
    }

    /**The window the screen is shown in, or null while it is shown in none.*/
    public Frame getFrame() {
        return (Frame) SwingUtilities.getAncestorOfClass(Frame.class, this);
    }

    public abstract boolean next();

    public abstract String getTitle();
}
