/*
 * Holds a message in the context as a stack of dom4j elements: push parses XML and stacks its
 * root, and the child readers and writers act on the top element.
 */
package mirevel.engine.context;

import java.util.ArrayDeque;
import java.util.Deque;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import mirevel.context.Context;

/**
 * 上下文中的报文: dom4j Element 的栈, 读写栈顶元素的子节点
 */
public class Etf {

	private final Deque<Element> stack = new ArrayDeque<>();

	/**
	 * The first use in a frame with no Etf seeds a new one there, so such a frame starts with an
	 * empty stack.
	 */
	private static Deque<Element> stack() {
		Etf etf = Context.getInstance(Etf.class);
		if (etf == null) {
			etf = new Etf();
			Context.seed(Etf.class, etf);
		}
		return etf.stack;
	}

	public static void push(String xml) {
		try {
			stack().push(DocumentHelper.parseText(xml).getRootElement());
		} catch (DocumentException e) {
			// Malformed XML comes out as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}

	public static Element peek() {
		return stack().peek();
	}

	public static String getChildValue(String name) {
		Element child = peek().element(name);
		return child == null ? null : child.getText();
	}

	public static void setChildValue(String name, String value) {
		// element(name) finds the first child of that name, so setting again overwrites its text
		// rather than adding a second child.
		Element child = peek().element(name);
		if (child == null) {
			child = peek().addElement(name);
		}
		child.setText(value);
	}
}
