/*
 * Response with a list of strings under star and a single string under suberstar, both read by
 * their field names.
 */
package rocks.castl.castl.restclient.response;

import java.util.ArrayList;

public class StarSymbolsResponse {

    private ArrayList<String> star;
    private String suberstar;

    public ArrayList<String> getStar() { return star; }

    public String getSuberstar() { return suberstar; }

    public void setStar(ArrayList<String> star) { this.star = star; }

    public void setSuberstar(String suberstar) { this.suberstar = suberstar; }

}
