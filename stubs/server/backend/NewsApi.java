// Part of the backend stand-in: a small local server answering the app's servers in tests (see README).
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * News (upaper) and offers (offer.OfferLoadHelper). Sample data: data/news.json.
 * - feed.example/news/<channel> (UPaper_Channels): {"category":{name, code, item:[...]}}, articles of the
 *   channel still online (offlineTime after now).
 * - news-api.example/datafeed/news/article/<cate>/<article>.json (UPaper_Channels_Content):
 *   {entity:{headline, body}, info:{reporter, provider, presentDate}, photoList}.
 * - news-api.example/photo/<photoId>.png: the article photos; news-site.example/story/<cate>/<article>[/info]:
 *   the article's web page (info.url, shared and opened when the content call fails) and its links.
 * - crm.offers.example/crm/GetValidDiscountList.do (POST deviceId, tokenId, acno): {"contents":[offers valid now]};
 *   GetLatesetJobId.do: {"contents":[{jobId}]} of the newest valid offer;
 *   203.0.113.10:8080/crm/GetTimeOfferByJobId.do?jobId=&deviceId=: {"contents":{offer}} ({} when unknown);
 *   images/<jobId>_<n>.png, qrcode/<jobId>.png, Redeem.do / Event.do / Shop.do?jobId= pages.
 */
public class NewsApi implements Backend.Handler {

	private static final String PHOTO = "https://news-api.example/photo/";
	private static final String CRM = "https://crm.offers.example/crm/";

	private final JsonObject data;

	public NewsApi() {
		try {
			data = Call.resourceJson("data/news.json").getAsJsonObject();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(Call c) throws Exception {
		String p = c.path;
		if (c.host.equals("feed.example") && p.startsWith("/news/")) feed(c, p.substring("/news/".length()));
		else if (p.startsWith("/datafeed/news/article/")) content(c, p.substring("/datafeed/news/article/".length()).replace(".json", "").split("/"));
		else if (p.startsWith("/photo/")) photo(c, p.substring("/photo/".length()).replace(".png", ""));
		else if (p.startsWith("/story/")) story(c, p.substring("/story/".length()).split("/"));
		else if (p.equals("/crm/GetValidDiscountList.do")) validOffers(c);
		else if (p.equals("/crm/GetLatesetJobId.do")) latestJobId(c);
		else if (p.equals("/crm/GetTimeOfferByJobId.do")) timeOffer(c);
		else if (p.startsWith("/crm/images/")) offerImage(c, p.substring("/crm/images/".length()).replace(".png", ""));
		else if (p.startsWith("/crm/qrcode/")) qrcode(c, p.substring("/crm/qrcode/".length()).replace(".png", ""));
		else if (p.equals("/crm/Redeem.do") || p.equals("/crm/Event.do") || p.equals("/crm/Shop.do")) offerPage(c, p);
	}

	// ---- news ----

	private void feed(Call c, String code) throws Exception {
		for (JsonElement ch : data.getAsJsonArray("channels")) {
			if (!ch.getAsJsonObject().get("code").getAsString().equals(code)) continue;
			JsonArray items = new JsonArray();
			for (JsonObject a : articles()) {
				if (String.valueOf(a.get("categoryId").getAsInt()).equals(code) && online(a)) items.add(feedItem(a));
			}
			JsonObject category = new JsonObject();
			category.addProperty("name", ch.getAsJsonObject().get("name").getAsString());
			category.addProperty("code", code);
			category.add("item", items);
			JsonObject r = new JsonObject();
			r.add("category", category);
			c.json(r);
			return;
		}
	}

	private JsonObject feedItem(JsonObject a) {
		JsonObject item = new JsonObject();
		item.addProperty("udnMobileType", a.get("udnMobileType").getAsString());
		JsonObject entity = new JsonObject();
		entity.addProperty("headline", a.get("headline").getAsString());
		item.add("entity", entity);
		JsonObject info = new JsonObject();
		for (String k : new String[] {"sourceName", "presentDate", "postDate", "offlineTime", "newsGPS"}) {
			info.addProperty(k, a.get(k).getAsString());
		}
		info.addProperty("categoryId", a.get("categoryId").getAsInt());
		info.addProperty("articleId", a.get("articleId").getAsInt());
		info.addProperty("url", storyUrl(a));
		item.add("info", info);
		if (a.has("photoList")) item.add("photoList", photoList(a));
		return item;
	}

	private void content(Call c, String[] ids) throws Exception {
		JsonObject a = ids.length == 2 ? article(ids[0], ids[1]) : null;
		if (a == null || !online(a)) return;
		JsonObject r = new JsonObject();
		JsonObject entity = new JsonObject();
		entity.addProperty("headline", a.get("headline").getAsString());
		entity.addProperty("body", a.get("body").getAsString());
		r.add("entity", entity);
		JsonObject info = new JsonObject();
		for (String k : new String[] {"reporter", "provider", "presentDate"}) info.addProperty(k, a.get(k).getAsString());
		r.add("info", info);
		if (a.has("photoList")) r.add("photoList", photoList(a));
		c.json(r);
	}

	private JsonArray photoList(JsonObject a) {
		JsonArray list = new JsonArray();
		for (JsonElement e : a.getAsJsonArray("photoList")) {
			JsonObject s = e.getAsJsonObject();
			JsonObject o = new JsonObject();
			o.addProperty("photoId", s.get("photoId").getAsInt());
			o.addProperty("fileName", PHOTO + s.get("photoId").getAsInt() + ".png");
			o.addProperty("description", s.get("description").getAsString());
			o.addProperty("producer", s.get("producer").getAsString());
			list.add(o);
		}
		return list;
	}

	private void photo(Call c, String id) throws Exception {
		for (JsonObject a : articles()) {
			if (!a.has("photoList")) continue;
			for (JsonElement e : a.getAsJsonArray("photoList")) {
				if (String.valueOf(e.getAsJsonObject().get("photoId").getAsInt()).equals(id)) {
					c.bytes("image/png", picture(Integer.decode(e.getAsJsonObject().get("color").getAsString()), 640, 480));
					return;
				}
			}
		}
	}

	/** story/<cate>/<article>: the article as a web page; story/<cate>/<article>/info: its linked page. */
	private void story(Call c, String[] ids) throws Exception {
		JsonObject a = ids.length >= 2 ? article(ids[0], ids[1]) : null;
		if (a == null) return;
		String title = a.get("headline").getAsString();
		String body = ids.length > 2 ? "活動資訊：" + title : a.get("body").getAsString().replaceAll("<!--@IMAGE.*?@-->", "").replace("\r\n", "<p>");
		c.html(page(title, body));
	}

	private List<JsonObject> articles() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("articles")) list.add(e.getAsJsonObject());
		return list;
	}

	private JsonObject article(String cate, String id) {
		for (JsonObject a : articles()) {
			if (String.valueOf(a.get("categoryId").getAsInt()).equals(cate) && String.valueOf(a.get("articleId").getAsInt()).equals(id)) return a;
		}
		return null;
	}

	private static boolean online(JsonObject a) {
		return a.get("offlineTime").getAsString().compareTo(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.TAIWAN).format(new Date())) > 0;
	}

	private static String storyUrl(JsonObject a) {
		return "https://news-site.example/story/" + a.get("categoryId").getAsInt() + "/" + a.get("articleId").getAsInt();
	}

	// ---- offers ----

	private void validOffers(Call c) throws Exception {
		JsonArray contents = new JsonArray();
		for (JsonObject o : offers()) {
			if (valid(o)) contents.add(offer(o));
		}
		JsonObject r = new JsonObject();
		r.add("contents", contents);
		c.json(r);
	}

	private void latestJobId(Call c) throws Exception {
		JsonObject latest = null;
		for (JsonObject o : offers()) {
			if (valid(o) && (latest == null || o.get("begTm").getAsString().compareTo(latest.get("begTm").getAsString()) > 0)) latest = o;
		}
		JsonArray contents = new JsonArray();
		if (latest != null) {
			JsonObject id = new JsonObject();
			id.addProperty("jobId", latest.get("jobId").getAsString());
			contents.add(id);
		}
		JsonObject r = new JsonObject();
		r.add("contents", contents);
		c.json(r);
	}

	private void timeOffer(Call c) throws Exception {
		JsonObject o = offerById(c.param("jobId", ""));
		JsonObject r = new JsonObject();
		r.add("contents", o != null && valid(o) ? offer(o) : new JsonObject());
		c.json(r);
	}

	private JsonObject offer(JsonObject o) {
		JsonObject r = new JsonObject();
		for (String k : new String[] {"jobId", "title", "begTm", "endTm", "content", "add", "tel", "btnnm", "browsertype", "qrcodeURL", "finalPage"}) {
			r.addProperty(k, o.get(k).getAsString());
		}
		JsonArray images = new JsonArray();
		for (int i = 1; i <= o.get("images").getAsInt(); i++) images.add(CRM + "images/" + o.get("jobId").getAsString() + "_" + i + ".png");
		r.add("imageURLList", images);
		return r;
	}

	private void offerImage(Call c, String name) throws Exception {
		String[] p = name.split("_");
		JsonObject o = offerById(p[0]);
		if (o == null || p.length != 2) return;
		Color base = new Color(Integer.decode(o.get("color").getAsString()));
		c.bytes("image/png", picture(p[1].equals("1") ? base.getRGB() : base.darker().getRGB(), 640, 358));
	}

	/** A QR-like picture: random cells from the job id and three corner squares. */
	private void qrcode(Call c, String jobId) throws Exception {
		if (offerById(jobId) == null) return;
		int cells = 21, cell = 8;
		BufferedImage img = new BufferedImage(cells * cell, cells * cell, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setColor(Color.BLACK);
		Random r = new Random(jobId.hashCode());
		for (int y = 0; y < cells; y++) {
			for (int x = 0; x < cells; x++) {
				if (r.nextBoolean()) g.fillRect(x * cell, y * cell, cell, cell);
			}
		}
		for (int[] at : new int[][] {{0, 0}, {cells - 7, 0}, {0, cells - 7}}) {
			g.setColor(Color.BLACK);
			g.fillRect(at[0] * cell, at[1] * cell, 7 * cell, 7 * cell);
			g.setColor(Color.WHITE);
			g.fillRect((at[0] + 1) * cell, (at[1] + 1) * cell, 5 * cell, 5 * cell);
			g.setColor(Color.BLACK);
			g.fillRect((at[0] + 2) * cell, (at[1] + 2) * cell, 3 * cell, 3 * cell);
		}
		g.dispose();
		c.bytes("image/png", png(img));
	}

	/** Redeem.do (QR code to show at the shop), Event.do (the event page), Shop.do (the shop's page). */
	private void offerPage(Call c, String path) throws Exception {
		JsonObject o = offerById(c.param("jobId", ""));
		if (o == null) return;
		String title = o.get("title").getAsString();
		if (path.endsWith("Redeem.do")) {
			c.html(page(title, "<p>請向店員出示此畫面</p><img src=\"" + o.get("qrcodeURL").getAsString() + "\" width=\"200\" height=\"200\"><p>" + o.get("jobId").getAsString() + "</p>"));
		} else if (path.endsWith("Event.do")) {
			c.html(page(title, o.get("content").getAsString() + "<p>裝置：" + c.param("deviceId", "") + "</p>"));
		} else {
			c.html(page(title, "<p>" + o.get("add").getAsString() + "</p><p>" + o.get("tel").getAsString() + "</p>"));
		}
	}

	private List<JsonObject> offers() {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : data.getAsJsonArray("offers")) list.add(e.getAsJsonObject());
		return list;
	}

	private JsonObject offerById(String jobId) {
		for (JsonObject o : offers()) {
			if (o.get("jobId").getAsString().equals(jobId)) return o;
		}
		return null;
	}

	private static boolean valid(JsonObject o) {
		String now = new SimpleDateFormat("yyyyMMddHHmmss", Locale.TAIWAN).format(new Date());
		return o.get("begTm").getAsString().compareTo(now) <= 0 && o.get("endTm").getAsString().compareTo(now) >= 0;
	}

	// ---- pages and pictures ----

	private static String page(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}

	/** A photo stand-in: a gradient in the colour. */
	private static byte[] picture(int rgb, int w, int h) throws Exception {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		Color c = new Color(rgb);
		g.setPaint(new GradientPaint(0, 0, c.brighter(), w, h, c.darker()));
		g.fillRect(0, 0, w, h);
		g.dispose();
		return png(img);
	}

	private static byte[] png(BufferedImage img) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
