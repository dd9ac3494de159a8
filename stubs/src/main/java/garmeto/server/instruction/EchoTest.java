// Stand-in for the Garmeto server: its signed identity and a ping.
package garmeto.server.instruction;

import garmeto.arch.core.ServerConstant;
import garmeto.server.Call;
import garmeto.server.Store;

import java.io.FileInputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashSet;
import java.util.Set;

public class EchoTest
{
    /**
     * Answers the addresses the server answers on (setting garmeto.server), signed
     * SHA256withRSA with the key of the TLS key store.
     */
    public static void getSecureHost(Call c) throws Exception
    {
        Set<String> hosts = new LinkedHashSet<String>();

        for (String name : System.getProperty("garmeto.server", "localhost").split(","))
            for (InetAddress a : InetAddress.getAllByName(name.trim()))
                hosts.add(a.getHostAddress());

        StringBuilder sb = new StringBuilder();

        for (String h : hosts)
            sb.append("<host>").append(Store.escape(h)).append("</host>");

        c.answer(sb.toString());

        // the client verifies the whole answer text, which the server wraps in <Response>
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(key());
        s.update(("<Response>"+sb+"</Response>").getBytes());
        c.attach(s.sign());
    }

    private static PrivateKey key() throws Exception
    {
        String storePass = System.getProperty("javax.net.ssl.keyStorePassword", "garmeto");
        String keyPass = (ServerConstant.KEY_PASS != null) ? ServerConstant.KEY_PASS : storePass;
        String alias = (ServerConstant.ALIAS != null) ? ServerConstant.ALIAS : "garmeto";
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());

        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore", "stubs/garmeto.jks")))
        {
            ks.load(in, storePass.toCharArray());
        }

        return (PrivateKey)ks.getKey(alias, keyPass.toCharArray());
    }

    public static void getTimestamp(Call c)
    {
        c.answer("<timestamp>"+System.currentTimeMillis()+"</timestamp>");
    }
}
