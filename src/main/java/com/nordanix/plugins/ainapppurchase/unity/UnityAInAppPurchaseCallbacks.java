/*
 * Forwards in-app purchase events to a named Unity GameObject, mapping each callback to a fixed
 * Unity method name. Arguments are flattened into one '|'-separated string, with null fields
 * written as empty so that positions never shift. Receipts always use the same field order, ending
 * with the type's int value, the amount and the origin's ordinal, and the Unity side must split
 * them in that order. Successful store-item queries fill a SKU-keyed cache that getItem reads
 * later.
 */
package com.nordanix.plugins.ainapppurchase.unity;

import com.nordanix.plugins.ainapppurchase.AInAppPurchaseCallbacks;
import com.nordanix.plugins.ainapppurchase.ItemDescription;
import com.nordanix.plugins.ainapppurchase.Receipt;
import com.nordanix.plugins.ainapppurchase.ResponseOrigin;
import com.nordanix.plugins.ainapppurchase.common.ReceiptRejectedException;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class UnityAInAppPurchaseCallbacks extends AInAppPurchaseCallbacks
{
	private final XLogger _log = XLoggerFactory.getXLogger(getClass());
	
	private final String _gameObject;
	private final Map<String, ItemDescription> _items;
	
	public UnityAInAppPurchaseCallbacks(String gameObject)
	{
		_gameObject = Preconditions.checkNotNull(gameObject, "gameObject == null");
		_items = new HashMap<String, ItemDescription>();
	}
	
	/**
	 * Example: join("t", null, 2) gives "t||2", keeping null arguments as empty fields.
	 */
	private static Joiner getArgumentJoiner()
	{
		return Joiner.on("|").useForNull("");
	}
	
	/**
	 * Fields: token, sku, payload, data, signature, type int, amount, origin ordinal.
	 */
	private static String serializeReceipt(Receipt receipt, ResponseOrigin origin)
	{
		return getArgumentJoiner().join(receipt.getToken(),
				receipt.getSku(),
				receipt.getDeveloperPayload(),
				receipt.getData(),
				receipt.getSignature(),
				receipt.getType().toInt(),
				receipt.getAmount(),
				origin.ordinal());
	}
	
	public ItemDescription getItem(String sku)
	{
		return _items.get(sku);
	}
	
	@Override
	public void onConnected()
	{
		sendToUnity("OnInAppPurchaseConnected", null);
	}

	@Override
	public void onFailed(Throwable failure)
	{
		_log.warn("onFailed", failure);
		
		// A null message reaches Unity as an empty string through sendToUnity.
		sendToUnity("OnInAppPurchaseFailed", failure.getMessage());
	}

	@Override
	public void onPurchaseSuccessful(Receipt receipt, ResponseOrigin origin)
	{
		String message = serializeReceipt(receipt, origin);
		sendToUnity("OnInAppPurchasePurchaseSuccessful", message);
	}

	@Override
	public void onPurchasePending(String token, String sku, ResponseOrigin origin)
	{
		String message = getArgumentJoiner().join(token, sku, origin.ordinal());
		sendToUnity("OnInAppPurchasePurchasePending", message);
	}

	@Override
	public void onPurchaseCancelled(String sku)
	{
		sendToUnity("OnInAppPurchasePurchaseCancelled", Strings.nullToEmpty(sku));
	}

	@Override
	public void onPurchaseFailed(Throwable failure, String token, String sku, ResponseOrigin origin)
	{
		String m = String.format("onPurchaseFailed '%s', '%s', %s", token, sku, origin);
		_log.warn(m, failure);
		// A rejected receipt is reported with the full serialized receipt, not with the error
		// message.
		if (failure instanceof ReceiptRejectedException)
		{
			ReceiptRejectedException e = (ReceiptRejectedException)failure;
			String message = serializeReceipt(e.getReceipt(), origin);
			sendToUnity("OnInAppPurchasePurchaseRejected", message);
		}
		else
		{
			String message = getArgumentJoiner().join(failure.getMessage(), token, sku, origin.ordinal());
			sendToUnity("OnInAppPurchasePurchaseFailed", message);
		}
	}
	
	@Override
	public void onQueryOwnedItemsSuccessful(List<Receipt> ownedItems, List<Throwable> errors)
	{
		// Errors are only logged. Each owned receipt goes out as its own message, so an empty list
		// sends nothing to Unity.
		for (Throwable throwable : errors)
		{
			_log.warn("onQueryOwnedItemsSuccessful", throwable);
		}
		
		for (Receipt receipt : ownedItems)
		{
			String message = serializeReceipt(receipt, ResponseOrigin.OWNED_ITEMS_QUERY);
			sendToUnity("OnInAppPurchaseQueryOwnedItemsSuccessful", message);
		}
	}
	
	@Override
	public void onQueryOwnedItemsFailed(Throwable failure)
	{
		// Only logged; Unity gets no message for this failure.
		_log.warn("onQueryOwnedItemsFailed", failure);
	}
	
	@Override
	public void onQueryStoreItemsSuccessful(List<String> requestedSkus, List<ItemDescription> items)
	{
		// A later item with the same SKU replaces the earlier one, and the cache is never cleared.
		for (ItemDescription item : items)
		{
			_items.put(item.getSku(), item);
		}
		
		// Only the requested SKUs are sent; the item details stay in the cache that getItem reads.
		String message = getArgumentJoiner().join(requestedSkus);
		sendToUnity("OnInAppPurchaseQueryStoreItemsSuccessful", message);
	}
	
	@Override
	public void onQueryStoreItemsFailed(Throwable failure)
	{
		_log.warn("onQueryStoreItemsFailed", failure);
		
		sendToUnity("OnInAppPurchaseQueryStoreItemsFailed", failure.getMessage());
	}
	
	private void sendToUnity(String method, String data)
	{
		_log.debug("UnitySendMessage {}: {}", method, data);
		// Null data is sent as an empty string.
		UnityPlayer.UnitySendMessage(_gameObject, method, Strings.nullToEmpty(data));
	}
	
}
