package br.com.dorrodor.king.downloader.models;

/**
 * The logged-in user, as the logged table keeps it. days > 0 is a paid account.
 */
public class User {
    public String id;
    public String nome;
    /**
     * Control.semAnuncio hides the ads when days >= 1.
     */
    public int days;
    public int qtd_down;
    public String email;
    public String foto;
    public boolean confirmada;

    public User() {
    }
}
