/*
 * Shows a modal, fixed-size About dialog whose HTML body is assembled from static constants: the
 * tool name, the version, a notice line and a contact hyperlink. A hyperlink listener switches the
 * cursor to a hand while it is over a link and opens an activated link through the Windows shell.
 * The dialog centers on the main frame whenever it is shown.
 */
package bralazo.gui;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class VersionDialog extends JDialog {
	private static final long serialVersionUID = 8661859849641870444L;
	private static final String toolName = "Bralazo";
	private static final String version = "1.0 (ICSE2008)";
	private static final String copyRight = "Copyright (C) 2003-2007, Example Author. All Right Reserved.";
	private static final String contact = "http://bralazo.example/";
	/**
	 * Body colors as HTML attribute values; a null color leaves that attribute out, so only the
	 * background is set.
	 */
	private static String bgColor = "eeeeee";
	private static String textColor = null;
	private static String linkColor = null;
	private final JEditorPane editorPane = new JEditorPane("text/html", null);

	public VersionDialog() {
		// modal dialog
		super(MainFrame.getInstance(), "About", true);
		editorPane.setPreferredSize(new Dimension(360, 80));
		editorPane.setEditable(false);
		editorPane.setMargin(new Insets(0, 0, 0, 0));
		editorPane.setText(buildHtmlString());
		add(editorPane);
		// pack sizes the window to the editor's 360 by 80 preferred size, and the window cannot be
		// resized afterwards.
		pack();
		setResizable(false);
		editorPane.addHyperlinkListener(new HyperlinkListener() {
			private final Cursor handCursor = new Cursor(Cursor.HAND_CURSOR);

			public void hyperlinkUpdate(HyperlinkEvent event) {
				if (event.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
					URL url = event.getURL();
					String os = System.getProperty("os.name");
					// Only Windows is handled, by passing the URL to cmd start; on other systems
					// activation does nothing.
					if (os.startsWith("Windows")) {
						try {
							Runtime.getRuntime().exec("cmd /c start " + url.toString());
						} catch (IOException e) {
							// pass.
						}
					}
				} else if (event.getEventType() == HyperlinkEvent.EventType.ENTERED) {
					setCursor(handCursor);
				} else {
					setCursor(Cursor.getDefaultCursor());
				}
			}
		});
	}

	private String buildHtmlString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<html>");
		sb.append("<body");

		if (bgColor != null) {
			sb.append(" bgcolor = \"");
			sb.append(bgColor);
			sb.append("\"");
		}
		if (textColor != null) {
			sb.append(" text = \"");
			sb.append(textColor);
			sb.append("\"");
		}
		if (linkColor != null) {
			sb.append(" link = \"");
			sb.append(linkColor);
			sb.append("\"");
		}
		sb.append(">");

		sb.append(toolName);
		sb.append(" ");
		sb.append(version);
		sb.append("<br>");
		sb.append(copyRight);
		sb.append("<br>");
		sb.append(buildHyperLinkString(contact));
		sb.append("</body>");
		sb.append("</html>");
		return sb.toString();
	}

	private String buildHyperLinkString(String url) {
		// An address containing @ gets a mailto: scheme so the link opens mail, while the visible
		// text stays the bare address.
		boolean isMailAddr = url.contains("@");
		StringBuilder sb = new StringBuilder();
		sb.append("<a href = \"");
		if (isMailAddr) {
			sb.append("mailto:");
		}
		sb.append(url);
		sb.append("\">");
		sb.append(url);
		sb.append("</a>");
		return sb.toString();
	}

	public void setVisible(boolean b) {
		if (b) {
			setLocationRelativeTo(MainFrame.getInstance());
		}
		super.setVisible(b);
	}
}
