package app.navigation;

import com.fensavel.gael_clientes.Client;

import java.util.List;

/**
 * A route: its origin and destination addresses and points, and the points of its line.
 */
public class ClientBundle{
    public String destino;
    public String origen;
    public Client destinoPos;
    public Client origenPos;
    /**
     * Points of the route's line
     */
    public List<Client> puntos;
}
