package net.midevio.sessions.app.ui;

/*
One line as the renderer consumes it: a text line with its spans, or a grid
row with its cells.
 */
public interface LineSeg {}
