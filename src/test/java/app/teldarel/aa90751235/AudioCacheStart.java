/*
 * Turns the words of the "intents" property into intents, delivers each finished one to an
 * AudioCacheHost, and prints what that delivery broadcast before the service is destroyed.
 */
package app.teldarel.aa90751235;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs AudioCacheService under Robolectric with the intents named in the system
 * property "intents" (an action's last word, then its extras as NAME=value; true and false are
 * booleans), prints every AudioCache broadcast with its extras, and destroys the service at the
 * end. README shows the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStart {

	@Test
	public void run() throws InterruptedException {
		AudioCacheHost host = new AudioCacheHost();
		Intent intent = null;
		// With no property, a single START intent is delivered; words split on any run of
		// whitespace.
		for(String word : System.getProperty("intents", "START").trim().split("\\s+")) {
			int equals = word.indexOf('=');
			if(equals < 0) {
				// A bare word ends the intent being built, so that intent is delivered before the
				// next action starts; a NAME=value before any action is dropped.
				deliver(host, intent);
				intent = AudioCacheHost.action(word);
			}
			else if(intent != null) {
				String value = word.substring(equals + 1);
				String name = AudioCacheHost.EXTRA + word.substring(0, equals);
				// Only exact lowercase true or false become booleans, so LOOP=TRUE stays a string.
				if(value.equals("true") || value.equals("false")) intent.putExtra(name, Boolean.parseBoolean(value));
				else intent.putExtra(name, value);
			}
		}
		// The last intent has no following action word to trigger its delivery.
		deliver(host, intent);
		host.controller.destroy();
		host.run();
	}

	private static void deliver(AudioCacheHost host, Intent intent) throws InterruptedException {
		if(intent == null) return;
		// Clearing first keeps each printed block to broadcasts caused by this intent.
		host.broadcasts.clear();
		host.deliver(intent);
		for(Intent broadcast : host.broadcasts) {
			StringBuilder line = new StringBuilder(broadcast.getAction().substring(AudioCacheHost.BROADCAST.length()));
			for(String key : broadcast.getExtras().keySet()) {
				// Keys print only after their last dot, so a.b.LOOP shows as LOOP.
				line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
						.append(broadcast.getExtras().get(key));
			}
			System.out.println(line);
		}
	}
}
