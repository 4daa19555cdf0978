package io.toro.martini.ipackage;

import java.io.File;

/**
 * Where a package lives: its home, and the code folder in it
 */
public final class MartiniPackageInfo
{
    private final File home;

    MartiniPackageInfo(File home)
    {
        this.home = home;
    }

    public File getHome()
    {
        return home;
    }

    public File getServiceFile()
    {
        // Always home/code, whether or not that folder exists.
        return new File(home, "code");
    }
}
