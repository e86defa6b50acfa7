package unnamed;

import java.lang.reflect.Field;

/**
 * Test helper run in a JVM of its own: starts the MIDlet in MicroEmulator's Headless host, waits
 * until the loading screen has gone, then plays its arguments as steps and prints what it sees,
 * one line each. "key:CODE" presses and releases a phone key, "wait:MS" sleeps and "state" prints
 * the state on top of the stack. The first line is "loaded" once the loader finished.
 */
public class StartDriver {
    public static void main(String[] args) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                        "com.alvazo.project.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.getInstance() == null || canvasField("loadingImage") != null
                || canvasField("loading") == Boolean.TRUE) {
            if (System.currentTimeMillis() > end) {
                System.out.println("timeout");
                System.exit(1);
            }
            Thread.sleep(50);
        }
        System.out.println("loaded");
        Thread.sleep(500);
        for (int i = 0; i < args.length; i++) {
            String step = args[i];
            if (step.startsWith("key:")) {
                int code = Integer.parseInt(step.substring(4));
                GameCanvas.getInstance().keyPressed(code);
                Thread.sleep(150);
                GameCanvas.getInstance().keyReleased(code);
                Thread.sleep(350);
            } else if (step.startsWith("wait:")) {
                Thread.sleep(Long.parseLong(step.substring(5)));
            } else if (step.equals("state")) {
                System.out.println("state " + DrawUtil.currentState());
            }
        }
        System.out.flush();
        System.exit(0);
    }

    private static Object canvasField(String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(GameCanvas.getInstance());
    }
}
