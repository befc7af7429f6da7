// Stand-in for the host product: starts the host with the settings from the system properties.
package com.atlassian.plugins.host;

public class Main
{
    public static void main(String[] args) throws Exception
    {
        Host host = new Host();
        host.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try
            {
                host.stop();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }));
        host.join();
    }
}
