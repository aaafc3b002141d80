/*
 * Entity for one user row: userName, age and email are filled through the three-argument
 * constructor or the setters, and id is left for the database to assign.
 */
package org.obdeno.example.model;

import org.obdeno.taurus.aop.AutoIncrease;
import org.obdeno.taurus.aop.Column;
import org.obdeno.taurus.aop.Entity;
import org.obdeno.taurus.aop.Id;
import org.obdeno.taurus.aop.Table;
import org.obdeno.taurus.common.validator.MaxLength;
import org.obdeno.taurus.common.validator.NotEmpty;

/**
 * The example's entity, table demo_user (schema.sql). Entity classes hold no static fields: every declared
 * field but transient ones is a column.
 */
@Entity
@Table(name = "demo_user")
public class DemoUser {

    /**
     * No constructor sets this field, so it stays null; DataTest reads an id back after save,
     * which shows the database fills it in.
     */
    @Id
    @AutoIncrease
    private Long id;

    /**
     * Maps to column user_name, so untyped mapper result rows carry that key rather than the field
     * name.
     */
    @NotEmpty
    @MaxLength(20)
    @Column(name = "user_name")
    private String userName;

    private Integer age;

    private String email;

    public DemoUser() {
    }

    /**
     * Null arguments stay null, which lets the object serve as a query example that matches only
     * on the fields that are set.
     */
    public DemoUser(String userName, Integer age, String email) {
        this.userName = userName;
        this.age = age;
        this.email = email;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Integer getAge() {
        return age;
    }

    public void setAge(Integer age) {
        this.age = age;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
