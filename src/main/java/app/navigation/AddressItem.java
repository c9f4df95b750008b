/*
 * Holds one address suggestion in plain fields that setters fill and getters read back under other
 * names: setTexto feeds getName, setCodigo feeds getCode, setValida feeds isComplete and
 * setDetalle feeds getLocality. Every field starts as an empty string or false, so an item whose
 * setters were never called reads as empty and incomplete.
 */
package app.navigation;

/**
 * One address suggestion from the server (RD,S,OK): text, code, whether it is complete (needs no
 * number), locality and an extra field.
 */
public class AddressItem {
    private String texto = "";
    private String codigo = "";
    private boolean valida = false;
    private String detalle = "";
    private String extra = "";

    public void setTexto(String texto) {
        this.texto = texto;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setValida(boolean valida) {
        this.valida = valida;
    }

    public void setDetalle(String detalle) {
        this.detalle = detalle;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getName() {
        return texto;
    }

    public String getCode() {
        return codigo;
    }

    public boolean isComplete() {
        return valida;
    }

    public String getLocality() {
        return detalle;
    }

    // Drop-down text: the address with its locality, when there is one.
    @Override
    public String toString() {
        // For texto "Calle 1" and detalle "Centro" this gives "Calle 1 (Centro)"; an empty detalle
        // gives just "Calle 1".
        return detalle.length() > 0 ? texto + " (" + detalle + ")" : texto;
    }
}
