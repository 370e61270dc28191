package com.zenvidex.vfnp;

/**
 * One contact as AccService.loadContacts reads it: name, id, e-mail and photo.
 */
public class ContactItem {

    private String name = "";
    private String id = "";
    private String email = "";
    private String photo = "";

    public void setName(String name) {
        this.name = name;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
