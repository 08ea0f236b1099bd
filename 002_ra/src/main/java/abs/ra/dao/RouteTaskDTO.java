package abs.ra.dao;

/**
 * One line of the route tasks screen: a message (contact) of a customer that has a stop on the
 * route, built by ContactDBManager.getRouteTaskMessages; it is not a table.
 */
public class RouteTaskDTO {

    private ContactDTO contactDTO;

    private CustomerDTO customerDTO;

    private StopDTO stopDTO;

    public RouteTaskDTO() {
    }

    public ContactDTO getContactDTO() {
        return contactDTO;
    }

    public void setContactDTO(ContactDTO contactDTO) {
        this.contactDTO = contactDTO;
    }

    public CustomerDTO getCustomerDTO() {
        return customerDTO;
    }

    public void setCustomerDTO(CustomerDTO customerDTO) {
        this.customerDTO = customerDTO;
    }

    public StopDTO getStopDTO() {
        return stopDTO;
    }

    public void setStopDTO(StopDTO stopDTO) {
        this.stopDTO = stopDTO;
    }
}
