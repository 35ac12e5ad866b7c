/*
 * Wraps a dongle security timer: the constructor sets it up, start and stop run it, and interval
 * reads the elapsed ticks. Each call passes port argument 85 and treats only a return of 1 as
 * success.
 */
package jp.co.qualaza.genji;

public class ELTimer {
	boolean init = false, started = false;
	int UserCode;
	short dngNr;
	public ELTimer(int userCode, short dngNr) {
		this.UserCode = userCode;
		this.dngNr = dngNr;
		if ( ELGenji.Dongle_SetTimer(UserCode, (short)0, this.dngNr, (short)85 ) != 1)
			return;
		init=true;		
	}
	public boolean start(){
		if(!init) return false;
		if(ELGenji.Dongle_StartTimer(UserCode, dngNr, (short)85)==1)
			started = true;
		return started;
	}
	public boolean stop(){
		if (  started && init ) {
			if(ELGenji.Dongle_StopTimer(UserCode, dngNr, (short)85)==1)
				started = false;			
		}
		return !started;
	}

	/**
	 * Returns the estimated interval of the timer in milliseconds.
	 * 
	 * @return interval in milliseconds, or -1 if some error
	 */
	public double interval() {
		if ( !(started && init) )
			return -1;
		int[] ticks = new int[1];
		// Double math avoids int overflow; for example, 375000 ticks give 375000*64/24000000*1000
		// = 1000 ms.
		if ( ELGenji.Dongle_GetTimer(UserCode, ticks, this.dngNr, (short)85) == 1 )
			return ticks[0]*64.0d/24000000.0d*1000.0d;
		else
			return -1;
	}
}
