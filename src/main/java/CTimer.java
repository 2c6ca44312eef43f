public class CTimer extends Thread
{
    // window that need to be refreshed
    private CCanvas canvas = null;
    
    // set by interrupt(): the loop ends after the frame that is being drawn
    private volatile boolean stopped = false;
    
    //===================================================================================================================
    // constructor - attach window that need to be redrawn
    public CTimer (CCanvas canvas)
    {
        this.canvas = canvas;
    }
    
    //===================================================================================================================
    // stops the thread - also when the interrupt comes while the host waits for a repaint and drops it

    public void interrupt ()
    {
        stopped = true;
        super.interrupt();
    }
    
    //===================================================================================================================
    // runs separate thread - to call function that asks canvas to redraw graphics

    public void run ()
    {
     
        // The loop ends once the thread is interrupted.
        while (!stopped)
        {
            long lTimeDrawStart = System.currentTimeMillis();
            
            // The value returned is the target frame interval in milliseconds.
            int nExpectedTimeInterval = canvas.draw ();
            
            long lTimeDrawFinish = System.currentTimeMillis();
            
            // Check how much time it took to draw if before timeout - let it wait if it finished quickly
            int nTimeToSleep = 0;
            if (nExpectedTimeInterval > lTimeDrawFinish - lTimeDrawStart)
            {
                // For example, a 40 ms interval with a 15 ms draw sleeps 25 ms, and a 50 ms draw
                // sleeps 0.
                nTimeToSleep = (int) (nExpectedTimeInterval-(lTimeDrawFinish - lTimeDrawStart));
            }
            
            // sleep before another redraw is requested
            try
            {
                // An interrupt ends this sleep, and stopped then ends the loop.
                Thread.sleep(nTimeToSleep); 
            }
            catch (Exception error) // sleep was interrupted
            {
            }            
        }
    }       
}
