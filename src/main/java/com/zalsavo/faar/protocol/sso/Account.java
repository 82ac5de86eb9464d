/*
 * A mutable holder for one account: its id, organization id, first and last name, email and
 * organization name, each settable and nullable. Equality, hashing and the text form all cover the
 * same six fields. Two instances are equal exactly when every field matches, with null matching
 * only null, and equal instances always hash alike. Changing a field after an instance is placed
 * in a hash-based collection changes its hash, so it may no longer be found there.
 */
package com.zalsavo.faar.protocol.sso;

public class Account {
    private Long id;
    private Long organizationId;
    private String firstName;
    private String lastName;
    private String email;
    private String organizationName;
    
    public Long getId() {
        return id;
    }
    
    public void setId(Long id) {
        this.id = id;
    }
    
    public Long getOrganizationId() {
        return organizationId;
    }
    
    public void setOrganizationId(Long organizationId) {
        this.organizationId = organizationId;
    }
    
    public String getFirstName() {
        return firstName;
    }
    
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }
    
    public String getLastName() {
        return lastName;
    }
    
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getOrganizationName() {
        return organizationName;
    }
    
    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    @SuppressWarnings("nls")
    @Override
    public int hashCode() {
        // Combines the six fields in a fixed order. It starts from 1 and, for each field,
        // multiplies by 31 and adds that field's hash, or 0 when the field is null. With all
        // fields null this gives 31 to the sixth power.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((email == null) ? 0 : email.hashCode());
        result = prime * result + ((firstName == null) ? 0 : firstName.hashCode());
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        result = prime * result + ((lastName == null) ? 0 : lastName.hashCode());
        result = prime * result + ((organizationId == null) ? 0 : organizationId.hashCode());
        result = prime * result + ((organizationName == null) ? 0 : organizationName.hashCode());
        return result;
    }

    @SuppressWarnings("nls")
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Comparing exact classes rather than using instanceof means a subclass instance is never
        // equal to a plain Account, even with the same field values.
        if (getClass() != obj.getClass())
            return false;
        Account other = (Account) obj;
        if (email == null) {
            if (other.email != null)
                return false;
        } else if (!email.equals(other.email))
            return false;
        if (firstName == null) {
            if (other.firstName != null)
                return false;
        } else if (!firstName.equals(other.firstName))
            return false;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        if (lastName == null) {
            if (other.lastName != null)
                return false;
        } else if (!lastName.equals(other.lastName))
            return false;
        if (organizationId == null) {
            if (other.organizationId != null)
                return false;
        } else if (!organizationId.equals(other.organizationId))
            return false;
        if (organizationName == null) {
            if (other.organizationName != null)
                return false;
        } else if (!organizationName.equals(other.organizationName))
            return false;
        return true;
    }

    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Prints all six fields in declaration-like order, with a null field shown as null, e.g.
        // Account [id=null, organizationId=null, ...].
        return "Account [id=" + id + ", organizationId=" + organizationId + ", firstName=" + firstName + ", lastName=" + lastName + ", email="
                + email + ", organizationName=" + organizationName + "]";
    }

}
