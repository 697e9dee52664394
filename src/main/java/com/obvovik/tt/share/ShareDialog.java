package com.obvovik.tt.share;

import com.obvovik.tt.model.ContentType;

import java.io.Serializable;

/**
 * Shares content into a chat or a team.
 */
public class ShareDialog {

	/**
	 * Content shared into a chat: text, a link, an image or news.
	 */
	public static class ChatEvent implements Serializable {
		public String name = "";
		public String title = "";
		public String desc = "";
		public String image = "";
		public String url = "";
		public ContentType type = ContentType.TextOnly;
		public boolean showInput = true;

		public ChatEvent copy() {
			ChatEvent event = new ChatEvent();
			event.name = name;
			event.title = title;
			event.desc = desc;
			event.image = image;
			event.url = url;
			event.type = type;
			event.showInput = showInput;
			return event;
		}
	}
}
