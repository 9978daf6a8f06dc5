/*
 * Runs image loads one at a time on its own thread: enqueue adds an ImageItem and wakes the
 * thread, run takes items in FIFO order and processes each outside the lock, and cancelAll cancels
 * and drops everything still waiting. The status bar shows busy while items are processed.
 */
package ralrirel.microweb;

import java.util.Vector;

/** loads images asynchronously. */
public class TaskQueue
extends Thread
{
  public Vector tasks = new Vector();
  
  public void run ()
  {
    while (true)
    try
    {
      ImageItem task = null;
      synchronized (this)
      {
        // The 500 ms timeout rechecks the queue even if no notify arrives.
        while (tasks.size() == 0)
        {
	  try
          {
            wait(500);
          }
          catch (Exception exc) {}
        }
        
        task = (ImageItem) tasks.elementAt(0);
        tasks.removeElementAt(0);
      }
      
      MicroWeb.current.statusBar.setBusy(true);
      // process runs outside the lock so enqueue and cancelAll are not blocked meanwhile; the
      // catch around the loop body keeps the thread running after any Throwable.
      task.process();
      MicroWeb.current.statusBar.setBusy(tasks.size() != 0);
    }
    catch (Throwable t)
    {
    }
  }
  
  public synchronized void enqueue (ImageItem task)
  {
    tasks.addElement(task);
    task.started = false;
    this.notify();
  }
  
  public void cancelAll ()
  {
    synchronized (this)
    {
      for (int i = tasks.size() - 1; i >= 0; -- i)
      {
        ImageItem item = (ImageItem) tasks.elementAt(i);
        item.cancel();
      }
      tasks.removeAllElements();
      this.notify();
    }
    
    MicroWeb.current.statusBar.setBusy(false);
  }
}
