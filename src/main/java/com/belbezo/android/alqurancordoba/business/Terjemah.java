/*
 * Holds a terjemah text string paired with an Integer ayah value, as a mutable bean with no
 * checks; both fields stay null until they are set.
 */
package com.belbezo.android.alqurancordoba.business;

public class Terjemah {
private String terjemah;
private Integer ayah;

public String getTerjemah() {
        return terjemah;
        }

public void setTerjemah(String terjemah) {
        this.terjemah = terjemah;
        }

public Integer getAyah() {
        return ayah;
        }

public void setAyah(Integer ayah) {
        this.ayah = ayah;
        }
}
