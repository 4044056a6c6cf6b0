package shopserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.*;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

import com.google.gson.*;
import com.sun.net.httpserver.*;

/**
 * Small working replacement of the shop's server, which cannot be had: JDK HTTP server + Gson, state in
 * memory seeded from seed.json (beside this file, on the class path). Run by the tests ({@link #start})
 * and by {@link #main} where mi.server.url points. Requests are form fields, replies JSON computed from
 * the request and the state (prices from the product table and the coupon; wallet part taken, given
 * back and logged; stock down on order, back on cancel or refund); img/ addresses answer a placeholder
 * picture. sign/time_stamp unchecked; the names of the form fields received since the last reset are
 * kept in fieldNames.
 */
public class ShopServer {
	public static final String SEED_USER_ID = "1";
	public static final String SEED_USER_MOBILE = "13800138000";
	public static final String SEED_USER_NICKNAME = "酒友小王";
	public static final String SEED_USER_WX_CODE = "wx_seed_user";
	static final int PAGE = 10;
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static class User {
		public String id, wxCode, nickname, headimgurl, mobile, certifystatus;
		public int maxEmptyBottleNum;
	}

	public static class Product {
		public String id, icon, name, promotion, pack = "6瓶/箱", capacity = "750", description;
		public List<String> images;
		public Map<String, String> specification;
		public double price, marketPrice, boxPrice, marketUnprice;
		public int stock, sold, type;
	}

	public static class Coupon {
		public int id, type;
		public String userId, name, description, productIds, startTime, endTime;
		public double value, minPrice;
		public boolean used;
	}

	public static class WalletEntry {
		public String userId, createTime, tradeType, tradeTypeName, orderNum;
		public double money;
	}

	public static class Item {
		public String productId;
		public int count;
	}

	/** status: 1 unpaid, 2 paid, 3 closed, 4 done, 5 shipping, 7 refunded; payType "0" Alipay, "1" WeChat. */
	public static class Order {
		public int id, status;
		public Integer couponId;
		public String num, userId, payType, consignee, mobile, address, shippingDay, shippingPeriod, statusTime,
				invoiceTitle = "";
		public List<Item> items;
		public double accountOff, totalPrice;
	}

	public static class Address {
		public int id;
		public String userId, userName, mobile, city, area, addressInfo, shopName;
	}

	/** A bottle-return request; status "1" waiting, "2" collected. */
	public static class Cover {
		public int id, num;
		public String userId, modifyTime, status;
	}

	/** userId empty: a message to everyone. */
	public static class Message {
		public String userId, title, content, createTime;
	}

	public static class Version {
		public int versionCode;
		public String versionName, updateMessage, apkUrl;
	}

	/** The whole state; the balance of a user is the sum of its wallet entries. */
	public static class State {
		public List<User> users;
		public List<Product> products;
		public List<Coupon> coupons;
		public List<WalletEntry> wallet;
		public List<Order> orders;
		public List<Address> addresses;
		public List<Cover> covers;
		public List<Message> messages;
		public Version version;
	}

	static class Fail extends RuntimeException {
		final int code;

		Fail(int code, String msg) {
			super(msg);
			this.code = code;
		}
	}

	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private State state;
	private String contextPath, host;
	public final Set<String> fieldNames = Collections.synchronizedSet(new HashSet<>());

	public static ShopServer start(int port) {
		return start(port, "/mi/");
	}

	static ShopServer start(int port, String path) {
		ShopServer s = new ShopServer();
		s.contextPath = path;
		s.reset();
		try {
			HttpServer http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
			http.createContext(path, s::handle);
			http.start();
		} catch (IOException e) {
			throw new IllegalStateException("shop server cannot listen on port " + port, e);
		}
		return s;
	}

	/** Back to the seed data. */
	public synchronized void reset() {
		InputStream in = ShopServer.class.getResourceAsStream("/shopserver/seed.json");
		if (in == null) throw new IllegalStateException("/shopserver/seed.json is not on the class path");
		state = gson.fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), State.class);
		fieldNames.clear();
	}

	public State state() {
		return state;
	}

	public static void main(String[] args) throws Exception {
		URL url = new URL(System.getProperty("mi.server.url", "http://localhost:18519/mi/"));
		String path = url.getPath().endsWith("/") ? url.getPath() : url.getPath() + "/";
		int port = url.getPort() < 0 ? url.getDefaultPort() : url.getPort();
		start(port, path);
		System.out.println("Shop server replacement listening on http://localhost:" + port + path);
		Thread.currentThread().join();
	}

	private synchronized void handle(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<>();
		form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		fieldNames.addAll(p.keySet());
		host = ex.getRequestHeaders().getFirst("Host");
		String path = ex.getRequestURI().getPath().substring(contextPath.length());
		if (path.startsWith("img/")) {
			image(ex, path);
			return;
		}
		Object reply;
		int status = 200;
		try {
			reply = route(path, p);
			if (reply == null) {
				status = 404;
				reply = map("code", 404, "msg", "no such endpoint: " + path);
			}
		} catch (Fail f) {
			reply = map("code", f.code, "msg", f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			status = 500;
			reply = map("code", 500, "msg", String.valueOf(e));
		}
		byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	/** A placeholder picture for every img/ address: one solid square, its hue taken from the address. */
	private static void image(HttpExchange ex, String path) throws IOException {
		BufferedImage img = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB(Math.floorMod(path.hashCode(), 360) / 360f, 0.55f, 0.85f);
		for (int x = 0; x < 240; x++) {
			for (int y = 0; y < 240; y++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.size());
		ex.getResponseBody().write(png.toByteArray());
		ex.close();
	}

	private static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	private Object route(String path, Map<String, String> p) {
		switch (path) {
		case "user/wxLogin": return wxLogin(p);
		case "user/register": return register(p);
		case "version/check": return version();
		case "product/list": return productList(p);
		case "wallet/balance": return map("code", 200, "body", balance(user(p.get("user_id")).id));
		case "wallet/list": return walletList(p);
		case "coupon/list": return couponList(p);
		case "order/list": return orderList(p);
		case "order/info": return orderInfo(order(p.get("order_num")));
		case "order/add": return place(p, false);
		case "order/update": return place(p, true);
		case "order/cancel": return cancel(order(p.get("orderNum")));
		case "order/statusCallback": return paid(order(p.get("orderNum")));
		case "order/refund": return refund(order(p.get("order_num")));
		case "order/receipt": return receipt(order(p.get("order_num")));
		case "address/list": return addressList(p);
		case "address/add": return addressSave(p, null);
		case "address/update": return addressSave(p, address(p));
		case "address/delete": state.addresses.remove(address(p)); return map("code", 200);
		case "cover/query": return coverQuery(p);
		case "cover/add": return coverAdd(p);
		case "message/list": return messageList(p);
		default: return null;
		}
	}

	// ---- users, version, products

	private Object wxLogin(Map<String, String> p) {
		String code = p.getOrDefault("code", "");
		if (code.isEmpty()) return map("status", 1001, "msg", "缺少微信授权码");
		User u = first(state.users, x -> code.equals(x.wxCode));
		if (u == null) { // a WeChat account new to the shop
			u = new User();
			u.id = String.valueOf(nextId(state.users, x -> Integer.parseInt(x.id)));
			u.wxCode = code;
			u.nickname = "微信用户" + u.id;
			u.headimgurl = "";
			u.mobile = "";
			u.certifystatus = "1";
			u.maxEmptyBottleNum = 5;
			state.users.add(u);
		}
		return map("status", 200, "user_id", u.id, "nickname", u.nickname, "headimgurl", url(u.headimgurl),
				"certifystatus", u.certifystatus, "wallet", balance(u.id), "mobile", u.mobile);
	}

	private Object register(Map<String, String> p) {
		User u = user(p.get("user_id"));
		String mobile = p.getOrDefault("mobile", "").trim();
		if (mobile.isEmpty()) throw new Fail(1001, "请输入手机号码");
		u.mobile = mobile;
		return map("code", 200, "mobile", mobile);
	}

	private Object version() {
		Version v = state.version;
		return map("code", 200, "versionCode", v.versionCode, "versionName", v.versionName, "updateMessage",
				v.updateMessage, "apkUrl", url(v.apkUrl));
	}

	private Object productList(Map<String, String> p) {
		String type = "";
		String condition = p.getOrDefault("condition", "");
		if (!condition.isEmpty()) {
			try {
				type = str(JsonParser.parseString(condition).getAsJsonObject(), "type");
			} catch (RuntimeException e) {
				throw new Fail(1001, "condition 有误: " + condition);
			}
		}
		String t = type;
		List<Product> all = state.products.stream()
				.filter(x -> t.isEmpty() || "0".equals(t) || String.valueOf(x.type).equals(t))
				.collect(Collectors.toList());
		int page = num(p.get("page_num"), 1);
		List<Object> list = new ArrayList<>();
		for (Product x : page(all, page - 1)) list.add(productJson(x));
		return map("code", 200, "page_num", page, "total_count", all.size(), "product_list", list);
	}

	private Map<String, Object> productJson(Product x) {
		List<Object> images = new ArrayList<>();
		for (String i : x.images) images.add(map("image_url", url(i)));
		return map("product_id", x.id, "product_icon", url(x.icon), "product_images", gson.toJson(images),
				"product_name", x.name, "product_promotion_explation", x.promotion, "product_price", x.price,
				"product_market_price", x.marketPrice, "product_box_price", x.boxPrice, "product_market_unprice",
				x.marketUnprice, "product_package", x.pack, "product_capacity", x.capacity,
				"product_soldStockCount", x.stock, "product_sold_count", String.valueOf(x.sold),
				"product_description", x.description, "product_specification", gson.toJson(x.specification),
				"product_type", x.type);
	}

	// ---- wallet and coupons

	private double balance(String userId) {
		return round(state.wallet.stream().filter(e -> e.userId.equals(userId)).mapToDouble(e -> e.money).sum());
	}

	private void walletEntry(String userId, String type, String typeName, double money, String orderNum) {
		WalletEntry e = new WalletEntry();
		e.userId = userId;
		e.createTime = LocalDateTime.now().format(TIME);
		e.tradeType = type;
		e.tradeTypeName = typeName;
		e.money = round(money);
		e.orderNum = orderNum;
		state.wallet.add(e);
	}

	private Object walletList(Map<String, String> p) {
		User u = user(p.get("user_id"));
		List<WalletEntry> all = newestFirst(state.wallet, e -> e.userId.equals(u.id), e -> e.createTime);
		if (all.isEmpty()) throw new Fail(1005, "暂无钱包明细");
		List<Object> body = new ArrayList<>();
		for (WalletEntry e : page(all, num(p.get("pageNum"), 1) - 1)) {
			body.add(map("createTime", e.createTime, "tradeType", e.tradeType, "tradeTypeChineseName", e.tradeTypeName,
					"tradeMoney", e.money, "orderNum", e.orderNum));
		}
		return map("code", 200, "body", body);
	}

	/** "1" usable, "2" used, "3" expired. */
	private static String couponStatus(Coupon c) {
		return c.used ? "2" : LocalDateTime.parse(c.endTime, TIME).isBefore(LocalDateTime.now()) ? "3" : "1";
	}

	/** Its callers read msg as a list: no text msg here, even for 1005 (unknown user or no coupon). */
	private Object couponList(Map<String, String> p) {
		String userId = p.getOrDefault("userId", "");
		boolean usable = "1".equals(p.get("status"));
		List<Coupon> all = state.coupons.stream()
				.filter(c -> c.userId.equals(userId) && (!usable || "1".equals(couponStatus(c))))
				.collect(Collectors.toList());
		if (all.isEmpty()) return map("code", 1005);
		List<Object> body = new ArrayList<>();
		for (Coupon c : page(all, num(p.get("pageNum"), 1) - 1)) {
			body.add(map("couponId", c.id, "discountName", c.name, "description", c.description, "discountValue",
					c.value, "type", c.type, "productId", c.productIds, "minPrice", c.minPrice, "startTime",
					c.startTime, "endTime", c.endTime, "status", couponStatus(c)));
		}
		return map("code", 200, "body", body);
	}

	/**
	 * What the coupon takes off these items, as the app applies it: type 1 makes the dearest box among
	 * its products cost 1; type 2 takes discountValue off when its products reach minPrice. 0: not
	 * applicable.
	 */
	private double couponOff(Coupon c, List<Item> items) {
		List<String> ids = List.of(c.productIds.split(","));
		double dearest = 0, sum = 0;
		for (Item i : items) {
			if (ids.contains(i.productId)) {
				Product x = product(i.productId);
				dearest = Math.max(dearest, x.boxPrice);
				sum += x.boxPrice * i.count;
			}
		}
		if (c.type == 1) return Math.max(0, dearest - 1);
		return sum > 0 && sum >= c.minPrice ? c.value : 0;
	}

	// ---- orders

	private static final Map<Integer, String> SHIPPING = Map.of(1, "等待付款", 2, "等待配送", 3, "订单已关闭", 4, "已送达",
			5, "配送中", 7, "已退款");

	private Object orderList(Map<String, String> p) {
		User u = user(p.get("user_id"));
		int status = num(p.get("order_status"), 0);
		int page = num(p.get("page_num"), 0);
		List<Order> all = newestFirst(state.orders, o -> o.userId.equals(u.id) && (status == 0 || o.status == status),
				o -> o.id);
		List<Object> list = new ArrayList<>();
		for (Order o : page(all, page)) {
			List<Object> products = new ArrayList<>();
			for (Item i : o.items) {
				products.add(map("product_id", i.productId, "product_icon", url(product(i.productId).icon)));
			}
			Map<String, Object> m = orderHead(o);
			m.put("product_list", gson.toJson(products));
			list.add(m);
		}
		return map("code", 200, "page_num", page, "count", list.size(), "total_count", all.size(), "order_list", list);
	}

	private Object orderInfo(Order o) {
		List<Object> products = new ArrayList<>();
		for (Item i : o.items) {
			Map<String, Object> m = productJson(product(i.productId));
			m.put("product_count", String.valueOf(i.count));
			products.add(m);
		}
		Map<String, Object> m = orderHead(o);
		m.putAll(map("code", 200, "receiver_name", o.consignee, "receiver_phone", o.mobile, "receiver_address",
				o.address, "pay_type", o.payType, "ship_time", (o.shippingDay + " " + o.shippingPeriod).trim(),
				"invoice_title", o.invoiceTitle, "product_list", gson.toJson(products), "shipping_id",
				o.status == 4 || o.status == 5 ? "PS" + o.num : "")); // delivery note of a shipped order
		return m;
	}

	private static Map<String, Object> orderHead(Order o) {
		return map("order_id", o.id, "order_num", o.num, "order_status", o.status, "order_total_price", o.totalPrice,
				"shipping_status", SHIPPING.get(o.status), "shipping_time", o.statusTime);
	}

	/** order/add, and order/update which re-prices an unpaid order of the same customer. */
	private Object place(Map<String, String> p, boolean update) {
		JsonObject j;
		try {
			j = JsonParser.parseString(p.getOrDefault("order", "")).getAsJsonObject();
		} catch (RuntimeException e) {
			throw new Fail(1001, "订单数据有误");
		}
		User u = user(str(j, "userId"));
		Order old = update ? order(str(j, "orderNum")) : null;
		if (old != null && (old.status != 1 || !old.userId.equals(u.id))) throw new Fail(1002, "该订单不能修改");
		LocalDateTime now = LocalDateTime.now();
		LocalDate day;
		try {
			day = LocalDate.parse(str(j, "shippingTime"));
		} catch (RuntimeException e) {
			day = null;
		}
		// as the app offers the days: never Sunday, today only before 05:00
		if (day == null || day.isBefore(now.toLocalDate()) || day.getDayOfWeek() == DayOfWeek.SUNDAY
				|| (day.equals(now.toLocalDate()) && now.getHour() >= 5)) {
			return map("code", 1690, "msg", now.format(TIME));
		}
		List<Item> items = new ArrayList<>();
		List<Object> shortOf = new ArrayList<>();
		for (JsonElement e : j.getAsJsonArray("product_list")) {
			Item i = new Item();
			i.productId = str(e.getAsJsonObject(), "product_id");
			i.count = num(str(e.getAsJsonObject(), "product_count"), 0);
			Product x = product(i.productId);
			int left = x.stock + (old == null ? 0 : count(old.items, x.id));
			if (i.count > left) {
				shortOf.add(map("product_id", x.id, "product_count", String.valueOf(left), "product_name", x.name));
			}
			if (i.count > 0) items.add(i);
		}
		if (!shortOf.isEmpty()) return map("code", 1681, "msg", shortOf);
		if (items.isEmpty()) throw new Fail(1001, "购物车是空的");
		double goods = 0;
		for (Item i : items) goods += product(i.productId).boxPrice * i.count;
		Coupon c = null;
		double off = 0;
		if (!str(j, "couponId").isEmpty()) {
			int id = num(str(j, "couponId"), 0);
			c = first(state.coupons, x -> x.id == id && x.userId.equals(u.id));
			boolean heldByOld = c != null && old != null && Objects.equals(old.couponId, c.id);
			if (c == null || "3".equals(couponStatus(c)) || (c.used && !heldByOld)) throw new Fail(1003, "优惠券不可用");
			off = couponOff(c, items);
			if (off <= 0) c = null; // its rule does not hold for these items: not applied, stays usable (as the app prices it)
		}
		double afterCoupon = round(Math.max(0, goods - off));
		double wallet = balance(u.id) + (old == null ? 0 : old.accountOff);
		double accountOff = round(Math.min(Math.max(0, money(str(j, "accountOff"))), Math.min(wallet, afterCoupon)));
		double due = round(afterCoupon - accountOff);

		if (old != null) release(old, "订单修改退回");
		Order o = old;
		if (o == null) {
			o = new Order();
			o.id = nextId(state.orders, x -> x.id);
			o.num = now.format(DateTimeFormatter.BASIC_ISO_DATE) + String.format(Locale.ROOT, "%04d", o.id);
			o.userId = u.id;
			state.orders.add(o);
		}
		o.items = items;
		o.couponId = c == null ? null : c.id;
		o.accountOff = accountOff;
		o.totalPrice = due;
		o.payType = "0".equals(str(j, "paymentType")) ? "0" : "1";
		o.consignee = str(j, "consignee");
		o.mobile = str(j, "mobile");
		o.address = str(j, "address");
		o.shippingDay = day.toString();
		o.shippingPeriod = str(j, "shippingPeriod");
		o.invoiceTitle = str(j, "invoiceTitle");
		o.status = due > 0 ? 1 : 2;
		o.statusTime = now.format(TIME);
		move(items, -1);
		if (c != null) c.used = true;
		if (accountOff > 0) walletEntry(u.id, "2", "订单抵扣", -accountOff, o.num);
		if (due <= 0) { // paid by the wallet; the app looks for the pay words, so none here
			return map("code", 200, "msg", "付款成功", "order_id", o.id, "order_status", o.status);
		}
		String fee = String.format(Locale.ROOT, "%.2f", due);
		if ("0".equals(o.payType)) {
			String subject = product(items.get(0).productId).name + (items.size() > 1 ? "等" + items.size() + "种商品" : "");
			return map("code", 200, "alipay", map("partner", "YOUR_ALIPAY_PARTNER", "seller_id", "YOUR_ALIPAY_SELLER_ID",
					"out_trade_no", o.num, "subject", subject, "body", "共" + count(items, null) + "箱", "total_fee", fee,
					"notify_url", url("order/statusCallback"), "payment_type", "1", "it_b_pay", "30m"));
		}
		return map("code", 200, "weixinpay", map("orderNum", o.num, "partnerId", "YOUR_WX_PARTNER_ID", "prepayid",
				"wx" + o.num, "noncestr", UUID.randomUUID().toString().replace("-", ""), "total_fee", fee));
	}

	/** Gives back an order's stock, coupon and wallet part. */
	private void release(Order o, String why) {
		move(o.items, 1);
		if (o.couponId != null) first(state.coupons, c -> c.id == o.couponId).used = false;
		if (o.accountOff > 0) walletEntry(o.userId, "4", why, o.accountOff, o.num);
	}

	private Object cancel(Order o) {
		if (o.status != 1) throw new Fail(1002, "只有待付款的订单可以取消");
		release(o, "取消订单退回");
		setStatus(o, 3);
		return map("code", 200, "msg", "订单已取消");
	}

	private Object paid(Order o) {
		if (o.status != 1 && o.status != 2) throw new Fail(1002, "订单不是待付款状态");
		setStatus(o, 2);
		return map("code", 200, "msg", "付款成功");
	}

	/** A paid order not yet shipped: stock back, all it cost (paid and wallet part) into the wallet. */
	private Object refund(Order o) {
		if (o.status != 2) throw new Fail(1002, "该订单不能退款");
		move(o.items, 1);
		walletEntry(o.userId, "3", "订单退款", o.totalPrice + o.accountOff, o.num);
		setStatus(o, 7);
		return map("code", 200, "msg", "退款成功，款项已退回钱包");
	}

	private Object receipt(Order o) {
		if (o.status != 5) throw new Fail(1002, "该订单不在配送中");
		setStatus(o, 4);
		return map("code", 200, "order_id", o.id, "order_num", o.num, "order_status", o.status);
	}

	/** Stock back (1) or taken (-1). */
	private void move(List<Item> items, int sign) {
		for (Item i : items) {
			Product x = product(i.productId);
			x.stock += sign * i.count;
			x.sold -= sign * i.count;
		}
	}

	private static void setStatus(Order o, int status) {
		o.status = status;
		o.statusTime = LocalDateTime.now().format(TIME);
	}

	// ---- addresses, bottle returns, messages

	private Object addressList(Map<String, String> p) {
		User u = user(p.get("user_id"));
		List<Object> body = new ArrayList<>();
		for (Address a : state.addresses) {
			if (a.userId.equals(u.id)) {
				body.add(map("id", a.id, "userName", a.userName, "mobile", a.mobile, "city", a.city, "area", a.area,
						"addressInfo", a.addressInfo, "shopName", a.shopName));
			}
		}
		if (body.isEmpty()) throw new Fail(1005, "还没有收货地址");
		return map("code", 200, "body", body);
	}

	private Address address(Map<String, String> p) {
		User u = user(p.get("user_id"));
		int id = num(p.get("id"), -1);
		Address a = first(state.addresses, x -> x.id == id && x.userId.equals(u.id));
		if (a == null) throw new Fail(1005, "地址不存在");
		return a;
	}

	private Object addressSave(Map<String, String> p, Address a) {
		User u = user(p.get("user_id"));
		for (String k : List.of("userName", "mobile", "city", "area", "addressInfo", "shopName")) {
			if (p.getOrDefault(k, "").trim().isEmpty()) throw new Fail(1001, "请填写完整的地址信息");
		}
		boolean added = a == null;
		if (added) {
			a = new Address();
			a.id = nextId(state.addresses, x -> x.id);
			a.userId = u.id;
			state.addresses.add(a);
		}
		a.userName = p.get("userName").trim();
		a.mobile = p.get("mobile").trim();
		a.city = p.get("city").trim();
		a.area = p.get("area").trim();
		a.addressInfo = p.get("addressInfo").trim();
		a.shopName = p.get("shopName").trim();
		return added ? map("code", 200, "id", a.id) : map("code", 200);
	}

	/** Boxes the customer may still return: boxes of done orders less the boxes already asked for. */
	private int recycleBox(User u) {
		int boxes = 0;
		for (Order o : state.orders) if (o.userId.equals(u.id) && o.status == 4) boxes += count(o.items, null);
		for (Cover c : state.covers) if (c.userId.equals(u.id)) boxes -= c.num;
		return Math.max(0, boxes);
	}

	private Object coverQuery(Map<String, String> p) {
		User u = user(p.get("userId"));
		List<Object> list = new ArrayList<>();
		List<Cover> all = newestFirst(state.covers, x -> x.userId.equals(u.id), x -> x.id);
		for (Cover c : page(all, num(p.get("pageNum"), 1) - 1)) {
			list.add(map("id", String.valueOf(c.id), "exceptRecoveryNum", String.valueOf(c.num), "modifyTime",
					c.modifyTime, "status", c.status));
		}
		return map("code", 200, "body", map("MaxEmptyBottleNum", u.maxEmptyBottleNum, "recycleBox", recycleBox(u),
				"EmptyBottleRecoveryList", list));
	}

	private Object coverAdd(Map<String, String> p) {
		User u = user(p.get("userId"));
		int n = num(p.get("exceptRecoveryNum"), 0);
		int quota = Math.min(u.maxEmptyBottleNum, recycleBox(u));
		if (n <= 0) throw new Fail(1001, "申请数量有误");
		if (n > quota) throw new Fail(1002, "抱歉，你目前可申请的最大退瓶箱数为" + quota + "箱");
		Cover c = new Cover();
		c.id = nextId(state.covers, x -> x.id);
		c.userId = u.id;
		c.num = n;
		c.modifyTime = LocalDateTime.now().format(TIME);
		c.status = "1";
		state.covers.add(c);
		return map("code", 200, "msg", "申请成功，我们会尽快上门回收");
	}

	private Object messageList(Map<String, String> p) {
		User u = user(p.get("user_id"));
		List<Object> body = new ArrayList<>();
		for (Message m : page(newestFirst(state.messages, x -> x.userId.isEmpty() || x.userId.equals(u.id),
				x -> x.createTime), num(p.get("pageNum"), 1) - 1)) {
			body.add(map("title", m.title, "content", m.content, "createTime", m.createTime));
		}
		if (body.isEmpty()) throw new Fail(1005, "暂无消息");
		return map("code", 200, "body", body);
	}

	// ---- helpers

	private User user(String id) {
		User u = first(state.users, x -> x.id.equals(id));
		if (u == null) throw new Fail(1005, "用户不存在");
		return u;
	}

	private Order order(String num) {
		Order o = first(state.orders, x -> x.num.equals(num));
		if (o == null) throw new Fail(1005, "订单不存在");
		return o;
	}

	private Product product(String id) {
		Product x = first(state.products, y -> y.id.equals(id));
		if (x == null) throw new Fail(1002, "商品不存在: " + id);
		return x;
	}

	/** Boxes of one product (or of all when productId is null). */
	private static int count(List<Item> items, String productId) {
		return items.stream().filter(i -> productId == null || i.productId.equals(productId)).mapToInt(i -> i.count).sum();
	}

	private static <T> int nextId(List<T> list, ToIntFunction<T> id) {
		return list.stream().mapToInt(id).max().orElse(0) + 1;
	}

	private static <T> T first(List<T> list, Predicate<T> p) {
		return list.stream().filter(p).findFirst().orElse(null);
	}

	/** Matching entries, newest (largest key, then latest added) first. */
	private static <T, K extends Comparable<K>> List<T> newestFirst(List<T> list, Predicate<T> p,
			Function<T, K> key) {
		List<T> out = list.stream().filter(p).collect(Collectors.toList());
		Collections.reverse(out);
		out.sort(Comparator.comparing(key).reversed());
		return out;
	}

	private static <T> List<T> page(List<T> all, int index) {
		int from = index * PAGE;
		return from < 0 || from >= all.size() ? List.of() : all.subList(from, Math.min(all.size(), from + PAGE));
	}

	private static int num(String s, int def) {
		if (s == null || s.trim().isEmpty()) return def;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			throw new Fail(1001, "参数有误: " + s);
		}
	}

	private static double money(String s) {
		try {
			return s.isEmpty() ? 0 : Double.parseDouble(s);
		} catch (NumberFormatException e) {
			throw new Fail(1001, "金额有误: " + s);
		}
	}

	private static double round(double d) {
		return Math.round(d * 100) / 100.0;
	}

	private static String str(JsonObject j, String key) {
		JsonElement e = j.get(key);
		return e == null || e.isJsonNull() ? "" : e.getAsString();
	}

	/** A path of this server made absolute (images, the apk): allowed to answer 404. */
	private String url(String s) {
		return s == null || s.isEmpty() || s.startsWith("http") ? s : "http://" + host + contextPath + s;
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}
}
