package com.evdevel.jasauploadapkplaystore;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import backend.Server;
import phone.Phone;

/**
 * Base of the app's tests: each test runs against a fresh backend stand-in, and drives the app with the phone
 * stand-in's commands, as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public abstract class AppTest {

    protected Server server;
    protected Phone phone;

    @Before
    public void startServer() throws Exception {
        // Every test starts its own backend on the same fixed port. Each one must therefore be
        // stopped before the next test starts another.
        server = Server.start(Server.PORT);
        phone = new Phone();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Carries out the phone's commands in turn, each until the app is quiet. */
    protected void run(String... commands) {
        for (String command : commands) {
            phone.command(command);
        }
    }

    /** Carries out the commands while the backend is too slow to answer any request they send. */
    protected void runUnanswered(String... commands) {
        // The commands run while this thread holds the store's lock, which is released only after
        // the last command. An answer that needs the lock therefore comes only during a later
        // command.
        synchronized (server.store) {
            run(commands);
        }
    }

    /** Another screen goes over the shown one within its activity, and back pops it: the view is made anew. */
    protected void overAndBack() {
        ((AppCompatActivity) phone.top()).getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, new Fragment()).addToBackStack(null).commit();
        // Popping the back stack restores the old fragment with a newly made view. That rebuilt
        // view is what these tests exercise.
        run("show", "back");
    }

    /** Logs the seeded account in from the home screen's menu. */
    protected void logIn(String email, String password) {
        run("menu login", "type login_email " + email, "type login_password " + password, "tap login_button");
    }

    /** The visible texts and ids of the screen, as the phone prints them. */
    protected String screen() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush is on, so everything printed is in the buffer when it is read.
        phone.print(new PrintStream(out, true));
        return out.toString();
    }

    protected String toast() {
        // The latest toast of the whole test, not necessarily one raised by the last command.
        return ShadowToast.getTextOfLatestToast();
    }

    /** The stored row of a backend table. */
    protected JSONObject row(String table, String key, Object value) {
        return server.store.find(table, key, value);
    }
}
