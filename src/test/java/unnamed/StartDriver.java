package unnamed;

import java.lang.reflect.Field;

/**
 * Test helper run in its own JVM: starts the MIDlet the way MicroEmulator's Headless host runs it,
 * waits for the loading bar, then plays a script of steps and prints what it sees, one line each:
 * "progress N", "state N", "title N". Steps: "key:CODE" presses and releases a phone key,
 * "wait:MS" sleeps, "state" prints the state on top of the stack.
 */
public class StartDriver {
    public static void main(String[] args) throws Exception {
        Thread host = new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                        "com.alvazo.project.GameMIDlet"});
            }
        });
        host.setDaemon(true);
        host.start();
        long end = System.currentTimeMillis() + 60000;
        while (GameCanvas.getInstance() == null || field("loadingImage") != null || field("loading") == Boolean.TRUE) {
            if (System.currentTimeMillis() > end) {
                break;
            }
            Thread.sleep(50);
        }
        System.out.println("progress " + field("progress"));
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

    private static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameCanvas.getInstance());
    }
}
