package org.brivinia.android;

import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.util.ReflectionHelpers;

/**
 * Test helpers: starts a stand-in server of stubs/server in its own JVM, runs the main looper
 * until something happens, and forgets the Storage singleton between tests.
 */
public class Stubs {
	public static Process start(String server, String... args) throws Exception {
		// Two slots come before the args: the java launcher and the server's source file, run as a
		// single-file program.
		String[] command = new String[args.length + 2];
		command[0] = System.getProperty("java.home") + "/bin/java";
		// If stubs.dir isn't set, the parent is null and the path becomes relative to the working
		// directory.
		command[1] = new File(System.getProperty("stubs.dir"), "server/" + server + ".java").getPath();
		System.arraycopy(args, 0, command, 2, args.length);
		// Server errors go to the test's stderr; stdout stays a pipe so that firstLine can read
		// it.
		return new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
	}

	/** The first line the server prints once it listens. */
	public static String firstLine(Process server) throws Exception {
		return new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
	}

	/** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
	public static void runUntil(BooleanSupplier condition) throws Exception {
		// The 20-second limit is wall-clock time, so a server that never answers fails the test.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Gives the server and background threads real time between looper steps.
			Thread.sleep(10);
		}
	}

	/**
	 * Closes the open database before dropping the singleton, so the next Storage opens its own.
	 */
	public static void forgetStorage() throws Exception {
		Class<?> storage = Class.forName("org.brivinia.android.quiz.football.free.model.Storage");
		Object instance = ReflectionHelpers.getStaticField(storage, "_instance");
		if (instance != null) {
			((SQLiteDatabase) ReflectionHelpers.getField(instance, "db")).close();
		}
		ReflectionHelpers.setStaticField(storage, "_instance", null);
	}
}
