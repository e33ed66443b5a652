/*
 * Stand-in for the maker's library class of the same name, which can't be had: the links of a
 * pager (previous, pages, next) as the pager tag reads them.
 */
package it.norvitra.commons.utils;

public class PagerBean {

	public static class Item {
		private final String href;
		private final String label;
		private final boolean selected;

		public Item(String href, String label, boolean selected) {
			this.href = href;
			this.label = label;
			this.selected = selected;
		}

		public String getHref() {
			return href;
		}

		public String getLabel() {
			return label;
		}

		public boolean isSelected() {
			return selected;
		}
	}

	private final Item pre;
	private final Item[] items;
	private final Item post;

	public PagerBean(Item pre, Item[] items, Item post) {
		this.pre = pre;
		this.items = items;
		this.post = post;
	}

	public Item getPre() {
		return pre;
	}

	public Item[] getItems() {
		return items;
	}

	public Item getPost() {
		return post;
	}
}
