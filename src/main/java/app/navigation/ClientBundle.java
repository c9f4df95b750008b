package app.navigation;

import com.fensavel.gael_clientes.Client;

import java.util.List;

/**
 * Groups a client, an alternate and the full list under a label and reference.
 */
public class ClientBundle{
    public String label;
    public String reference;
    public Client client;
    public Client alternateClient;
    /**
     * Complete list of clients
     */
    public List<Client> clients;
}
