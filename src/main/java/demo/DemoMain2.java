/*
 * Runs the demo with the unplug hint while DevChangeThread runs, then closes that thread.
 */
package demo;

public class DemoMain2 {

    public static void main(String[] args) {
		
		DevChangeThread th = new DevChangeThread();
		th.start();

		Demo demo = new Demo(1);		
		demo.start();
		
		th.close();
    }
    
}
