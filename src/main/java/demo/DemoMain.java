/*
 * Runs the dongle demo once, with no unplug hint in prompts.
 */
package demo;

public class DemoMain {
 
	public static void main(String[] args) {
		Demo demo = new Demo(0);		
		demo.start();		
	}
	
}
