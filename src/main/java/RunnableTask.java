import java.util.TimerTask;

/**
 * A TimerTask that runs a Runnable
 */
class RunnableTask extends TimerTask
{
	/**
	 * Adapts a Runnable to TimerTask; run only forwards to the target.
	 */
	protected Runnable target;
	
    public RunnableTask(Runnable target)
    {
 		this.target = target;
    }

    public final void run()
    {
    	target.run();
    }
}
