/*
 * Identified model holding one reward, readable through its public field or its getter.
 */
package rocks.castl.castl.model.api;

public class Prize extends IdentifiedApiModel {

    public Reward reward;

    public Reward getReward() {
        return reward;
    }

    public void setReward(Reward reward) {
        this.reward = reward;
    }

}
