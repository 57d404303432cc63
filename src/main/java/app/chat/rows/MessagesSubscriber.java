package app.chat.rows;

final class MessagesSubscriber implements em.b_2 {
	final MessageListAdapter adapter;

	MessagesSubscriber(MessageListAdapter adapter) {
		this.adapter = adapter;
	}

	@Override
	public void a(Object o) {
		ei.d_2 subscriber = (ei.d_2) o;
		adapter.messagesSubscriber = subscriber;
		subscriber.a_(adapter.messages);
	}
}
