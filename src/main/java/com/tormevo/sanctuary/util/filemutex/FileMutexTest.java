/*
 * Command-line check of the file lock. It locks the given file, holds the lock for the given
 * number of milliseconds while printing progress, then unlocks and exits.
 */
package com.tormevo.sanctuary.util.filemutex;

import com.tormevo.sanctuary.util.FileLockFactory;
import com.tormevo.sanctuary.util.FileLockHandle;

import java.io.File;

public class FileMutexTest
{
  public static void main(String[] args)
  {
    String fileName = "my.lock";
    long sleep = 0;
    // Arguments are an optional file name, default "my.lock", and an optional sleep in
    // milliseconds, default 0. A third argument prints usage and exits with status 1.
    if (args.length > 2)
    {
      System.out.println("usage: FileMutexTest <fileName> <sleep>");
      System.exit(1);
    }
    if (args.length > 0)
      fileName = args[0];
    if (args.length > 1)
      sleep = Long.parseLong(args[1]);
    System.out.println("fileName = " + fileName + ", sleep = " + sleep);
    File file = new File(fileName);
    System.out.println("file = " + file.getAbsolutePath());
    FileLockHandle fileMutexImpl = FileLockFactory.create(file);
    System.out.println("fileMutexImpl = " + fileMutexImpl);
    fileMutexImpl.lock();
    boolean locked = fileMutexImpl.isLocked();
    System.out.println("locked = " + locked);
    if (locked)
    {
      System.out.print("sleeping");
      // sleep in chunks of at most one second, printing a dot for each
      while (sleep > 0)
      {
        System.out.print('.');
        // A 2500 ms sleep runs as 1000, 1000, then 500, printing three dots.
        long chunk = (sleep > 1000) ? 1000 : sleep;
        try
        {
          Thread.sleep(chunk);
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        sleep -= chunk;
      }
      System.out.println();
    }
    // unlock is called whether or not the lock was taken.
    fileMutexImpl.unlock();
    System.out.println("done.");
    System.exit(0);
  }
}
