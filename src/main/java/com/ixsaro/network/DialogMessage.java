/*
 * Value object carried in Message.obj from worker threads to DialogHandler: the text to show,
 * whether the request is done, visibility, progress, and on success the response DataSet and its
 * session. A new instance starts not done, visible, with empty text and session, zero progress and
 * no data, so senders set only what differs.
 */
package com.ixsaro.network;

import com.ixsaro.data.DataSet;

class DialogMessage
{
	final AhoHttpDialog dialog;
	private boolean done;
	private boolean visible;
	private String message;
	private String session;

	private int progress;
	private DataSet data;

	DialogMessage( final AhoHttpDialog dialog)
	{
		this.dialog = dialog;

		done = false;
		visible = true;
		message = "";
		session = "";

		progress = 0;
		data = null;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public DataSet getData() {
		return data;
	}

	public void setData(DataSet data) {
		this.data = data;
	}

	public String getMessage()
	{
		return message;
	}

	public void setMessage(String message)
	{
		this.message = message;
	}

	public boolean isDone()
	{
		return done;
	}

	public void setDone(boolean done)
	{
		this.done = done;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public void setSession( String session)
	{
		this.session = session;
	}

	public String getSession()
	{
		return this.session;
	}
}
