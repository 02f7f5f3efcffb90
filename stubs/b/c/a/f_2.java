package b.c.a;

import org.jivesoftware.smack.ConnectionListener;

/**
 * Stand-in for the push library's connection listener (obfuscated): Smack 3.2.1's ConnectionListener.
 * a() connectionClosed, a(e) connectionClosedOnError, b() reconnectionSuccessful, b(e) reconnectionFailed;
 * the app does not use reconnectingIn.
 */
public interface f_2 extends ConnectionListener {

	void a();

	void b();

	void a(Exception e);

	void b(Exception e);

	@Override
	default void connectionClosed() {
		a();
	}

	@Override
	default void connectionClosedOnError(Exception e) {
		a(e);
	}

	@Override
	default void reconnectionSuccessful() {
		b();
	}

	@Override
	default void reconnectionFailed(Exception e) {
		b(e);
	}

	@Override
	default void reconnectingIn(int seconds) {
	}
}
