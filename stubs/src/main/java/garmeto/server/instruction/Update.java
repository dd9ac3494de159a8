// Stand-in for the Garmeto server: client upgrades, from the folder GARMETO_HOME/upgrade.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.File;

/**
 * An upgrade is offered when GARMETO_HOME/upgrade holds garmeto.jar and its file
 * version (the version it installs) differs from the client's.
 */
public class Update
{
    private static File upgrade(String name)
    {
        return new File(new File(ServerConstant.GARMETO_HOME, "upgrade"), name);
    }

    public static void hasUpgrade(Call c)
    {
        String version = Store.read(upgrade("version"));
        boolean upgrade = upgrade("garmeto.jar").isFile()
            && (version == null || !version.trim().equals(c.param(0)));

        c.answer("<Boolean>"+upgrade+"</Boolean>");
    }

    public static void getUpgade(Call c)
    {
        if (upgrade("garmeto.jar").isFile())
            Store.sendFiles(c, upgrade("garmeto.jar"));
        else
            c.answer("<information>No upgrade is available.</information>");
    }
}
