package com.quararex.inote.lenovo;

import com.quararex.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start command (README): the stand-in server, then Inote under Robolectric, and a
 * picture of its window in target/inote.png. Not one of the tests (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartInote {

    @Test
    public void start() throws Exception {
        StandInServer server = StandIn.start();
        try {
            Inote inote = Robolectric.buildActivity(Inote.class).setup().get();
            System.out.println("iNote window: " + StandIn.picture(inote, "inote"));
        } finally {
            StandIn.stop(server);
        }
    }
}
