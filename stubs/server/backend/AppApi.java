package backend;

/** (endpoints follow) */
public class AppApi implements Backend.Handler {
	@Override
	public void handle(Call c) throws Exception {
	}
}
