/*
 * Result of a torch relay rock call, holding an error reason, a donation and a prize, any of which
 * may be null.
 */
package rocks.castl.castl.restclient.response;

import rocks.castl.castl.model.Donation;
import rocks.castl.castl.model.api.Prize;

public class TorchRelayRockResponse {

    public enum Error {

        generic,
        rock_failed,
        invalid_profile,
        torchrelay_locked,
        already_locked,

    }

    public Donation donation;
    public Error error;
    public Prize prize;

    public Donation getDonation() { return donation; }

    public Error getError() { return error; }

    public Prize getPrize() { return prize; }

    public void setDonation(Donation donation) { this.donation = donation; }

    public void setError(Error error) { this.error = error; }

    public void setPrize(Prize prize) { this.prize = prize; }

    @Override
    public String toString() {
        // The superclass here is Object, so the string starts with the class name and hash code
        // before the three fields.
        return super.toString() + ", error: " + error + ", prize: " + prize + ", donation: " + donation;
    }

}
