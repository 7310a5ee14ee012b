package rocks.castl.castl.restclient.response;

/**
 * Whether a profile may join a galaxy (clan) as member.
 */
@Deprecated
public class GalaxyCheckMemberResponse {

    public boolean check;

    public void setCheck(boolean check) { this.check = check; }

}
