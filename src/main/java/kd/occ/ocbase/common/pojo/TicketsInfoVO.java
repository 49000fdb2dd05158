package kd.occ.ocbase.common.pojo;

/**
 * Id and number of a ticket that was made.
 */
public class TicketsInfoVO {
    private Long id;
    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
