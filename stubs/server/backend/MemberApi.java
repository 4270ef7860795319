package backend;

/** (endpoints follow) */
public class MemberApi implements Backend.Handler {
	@Override
	public void handle(Call c) throws Exception {
	}
}
