package cn.norrovia.example;

import org.junit.runner.JUnitCore;

import java.io.File;

import standin.StandInServer;

/**
 * Starts the stand-in cop and statistics server from stubs/, then the example app under
 * Robolectric (see ExampleRun).
 */
public class Main {
    public static void main(String[] args) throws Exception {
        StandInServer.start(18080, new File("stubs/server/cop"));
        System.exit(new JUnitCore().run(ExampleRun.class).wasSuccessful() ? 0 : 1);
    }
}
