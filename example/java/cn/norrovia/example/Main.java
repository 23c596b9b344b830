package cn.norrovia.example;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import java.io.File;

import standin.StandInServer;

/**
 * Starts the stand-in cop and statistics server from stubs/, then the example app under
 * Robolectric (see ExampleRun).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        // Port 18080. The directory is resolved against the working directory.
        StandInServer.start(18080, new File("stubs/server/cop"));
        Result result = new JUnitCore().run(ExampleRun.class);
        result.getFailures().forEach(failure -> System.err.print(failure.getTrace()));
        // Exit status is 0 only when every test passed, 1 otherwise.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
