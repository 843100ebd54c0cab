/*
 * Clickable text links that form a two-level tree: a child registers itself with its parent and is
 * not focusable. A visibility change on any link is routed to its top-level link, which applies it
 * to every child and, when marked root, to its container. A click resolves href against the owning
 * document and either loads it or scrolls to an anchor. The first link built for a document is
 * stored as document.firstLink.
 */
package html.widget;

import events.ActionEvent;
import events.ActionListener;
import ui.Button;

import java.util.Enumeration;
import java.util.Vector;

class HtmlLink extends Button implements ActionListener {
	HtmlDocument document;
	HtmlLink parent;
	Vector children;
	boolean isRoot;

	String href;
	boolean visibleAtStart;

	/**
	 * When true, a click appends the tap position, relative to the link, to the href.
	 */
	boolean useCoordinates;

	HtmlLink(String text, String href, HtmlDocument document, HtmlLink parent, boolean visibleAtStart) {
		super(text);
		setStyleName("HTMLLink");

		this.href = href;
		this.document = document;
		this.parent = parent;
		this.visibleAtStart = visibleAtStart;
		setTickerEnabled(false);
		addActionListener(this);
		

		// Child links take no focus themselves and register with their parent's list of children.
		if (parent != null) {
			setFocusable(false);
			parent.addChild(this);
		}

		if (document.firstLink == null) {
			document.firstLink = this;
		}
	}

	static void follow(HtmlDocument document, String href) {
		// With no link listener the link is always followed; a listener can stop it by returning
		// false.
		boolean followed = document.getLinkListener() != null
				? document.getLinkListener().onLinkClicked(document, document.resolveUrl(href)) : true;

		if (followed) {
			// For example, "#top" scrolls to the anchor "top", while any other href is resolved
			// and loaded.
			if (!href.startsWith("#")) {
				document.loadUrl(document.resolveUrl(href));
			} else {
				document.scrollToAnchor(href.substring(1));
			}
		}
	}

	private void propagateVisible(boolean visible) {
		// Only a top-level link spreads visibility, because the children and the container are
		// reached from it.
		if (parent != null) {
			return;
		}

		if (children != null) {
			Enumeration e = children.elements();
			while (e.hasMoreElements()) {
				HtmlLink child = (HtmlLink) e.nextElement();
				child.setOwnVisible(visible);
				child.repaint();
			}
		}

		// A root link also shows or hides its container and revalidates it.
		if (isRoot) {
			getParent().setVisible(visible);
			getParent().revalidate();
		}

	}

	private void setOwnVisible(boolean visible) {
		super.setVisible(visible);
	}

	@Override
	public void setVisible(boolean visible) {
		// A child forwards the change to its parent, so a whole group of links always changes
		// together.
		if (parent != null) {
			parent.propagateVisible(visible);
			parent.setOwnVisible(visible);
		} else {
			propagateVisible(visible);
			setOwnVisible(visible);
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// An X of -1 means the event has no position. For example, a click at 130,45 on a link at
		// 100,40 follows href + "?30,5".
		if (useCoordinates && e.getX() != -1) {
			follow(document, href + "?" + (e.getX() - getAbsoluteX()) + "," + (e.getY() - getAbsoluteY()));
		} else {
			follow(document, href);
		}
	}

	void addChild(HtmlLink l) {
		if (children == null) {
			children = new Vector();
		}
		children.addElement(l);
	}

	void markRoot() {
		// Only a top-level link can become a root.
		if (parent == null) {
			isRoot = true;
		}
	}
}
