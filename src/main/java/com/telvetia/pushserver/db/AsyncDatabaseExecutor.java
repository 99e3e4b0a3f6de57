/*
 * Writes push-delivery records through the PushDao mapper of an injected SQL session, as Spring
 * transactional methods called by other components. Input arrives as PushItem objects, or as
 * MessagePushItem objects that hold a message plus its device-level PushItems. Per item the code
 * writes group, data and device rows and, for each of the PPC, GCM and APNS channels flagged "Y"
 * on an undelegated item, a progress or success status row. Boolean flags on the items are the
 * shared state: they are checked before each write and set after it, so a repeated call skips rows
 * it already queued. Each method flushes the session inside its try.
 */
package com.telvetia.pushserver.db;

import com.telvetia.mwas.tas.queue.item.KeepAliveItem;
import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.constant.PushStatus;
import com.telvetia.pushserver.core.constant.PushType;
import com.telvetia.pushserver.core.dao.PushDao;
import com.telvetia.pushserver.core.dto.PushItem;
import com.telvetia.pushserver.core.message.MessagePushItem;
import com.telvetia.pushserver.db.queue.PushKeyItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * Spring creates one shared instance of this component. Apart from the injected fields, its
 * methods keep no state between calls; what a retry needs to know lives in the flags of the items
 * passed in, which the methods both read and change.
 */
@Component
public class AsyncDatabaseExecutor {
	/**
	 * All output goes to the logger named "db" rather than one named after this class, so logging
	 * settings for that name control every message written here, including the long debug lines
	 * that print each item's flags.
	 */
	private static final Logger LOGGER = LoggerFactory.getLogger("db");
	
	/**
	 * Every method takes its PushDao mapper from this one session. When the session batches,
	 * mapper calls only queue statements; the flushStatements call at the end of each try sends
	 * them, so database errors surface inside the try and reach its catch.
	 */
	@Resource(name="sqlSessionBatch")
	private SqlSession sqlSessionBatch;
	
	/**
	 * Used only by insertKeepAliveMessage; no database method touches the cache.
	 */
	@Resource
	private PushCache cache;
	
	/**
	 * Read by the two insertPushData helpers to pick the row form. It must not be null, because
	 * String.indexOf throws NullPointerException on a null argument.
	 */
	@Value("${database.name}")
	private String dbName;
	
	/**
	 * Fields are filled by Spring injection only after this runs, so nothing here may use them.
	 */
	public AsyncDatabaseExecutor(){
		
	}
	
	/**
	 * Writes, per PushItem, the group and data rows, the device row and a progress status row per
	 * channel. The list must hold PushItem objects; any other element fails the cast with an
	 * unchecked exception, which rolls back everything queued by this call.
	 */
	@Deprecated
	@Transactional
	public void insertPushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		// Holds exactly the items this call has started, so the catch resets the flags of those
		// and leaves items inserted by earlier calls alone.
		List<PushItem> written = new ArrayList<PushItem>();
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					// The loop ends at the first item already flagged inserted, so only the
					// leading run of unflagged items is written. For items A, B, C with only B
					// flagged, A is written and C is never reached.
					if(pushItem.isInserted()) break;
					written.add(pushItem);
					// Group and data rows are written only for items that are not NPush items; the
					// device row below is written for every item that gets this far.
					if(!pushItem.isNPushItem()){
						LOGGER.info("[PushDao][insertPushGroup][PushItem]");
						pushDao.insertPushGroup(pushItem);
					}
					if(!pushItem.isNPushItem()){
						this.insertPushData(pushDao, pushItem);
					}
					LOGGER.info("[PushDao][insertPushDevice][PushItem]");
					pushDao.insertPushDevice(pushItem);
					// Each channel needs its to-flag equal to Y in any letter case and an
					// undelegated item; getToPpc, getToGcm and getToApns must not return null,
					// since equalsIgnoreCase is called on them. Example: toPpc Y with PPC status
					// SUCCESS writes no PPC row, toGcm N skips GCM, and toApns y with an APNS
					// status other than SUCCESS writes an APNS progress row and sets its flag.
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						// A progress row is written only while the channel has not reached SUCCESS
						// and no progress row has been queued for it; setting the flag right after
						// keeps a later call from queuing a second one.
						if(!pushItem.isPpcProgressInserted() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
							pushDao.insertPrivatePushStatus(pushItem);
							pushItem.setPpcProgressInserted(true);
						}
					}
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						if(!pushItem.isGcmProgressInserted() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
							pushDao.insertGcmPushStatus(pushItem);
							pushItem.setGcmProgressInserted(true);
						}
					}
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						if(!pushItem.isApnsProgressInserted() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
							pushDao.insertApnsPushStatus(pushItem);
							pushItem.setApnsProgressInserted(true);
						}
					}
					// Set as soon as the item's rows are queued, before the flush; if the flush
					// then fails, the catch resets it.
					pushItem.setInserted(true);
			}
			// Sends everything queued above at once; a failure here also lands in the catch, which
			// resets the flags of every item in written.
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			// The failure is rethrown, so the transaction rolls back every row of this call, and
			// the flags of its items are cleared so that a later call writes them again.
			LOGGER.error(exception.getMessage(),exception);
			for(PushItem pushItem:written){
				pushItem.setInserted(false);
				this.clearProgressInserted(pushItem);
			}
			// The try block throws no checked exception, so Java lets this rethrow compile without
			// a throws clause; only unchecked exceptions can leave the method.
			throw exception;
		}
	}
	
	/**
	 * Array form of the message writer: per MessagePushItem, one group row and one data row, then
	 * per device item a device row and the progress status rows its channels call for. Unlike the
	 * list form it never sets the message's inserted flag; insertPushDeviceWithMessagePushItems is
	 * one method here that does.
	 */
	@Transactional
	public void insertMessagePushItems(MessagePushItem[] messagePushItems){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		// Collects the messages this call has started, so the catch clears the progress flags of
		// their device items only.
		List<MessagePushItem> written = new ArrayList<MessagePushItem>();
		try{
			for(int i=0;i<messagePushItems.length;i++){
				MessagePushItem messagePushItem = messagePushItems[i];
				LOGGER.debug("(2)item messageId:"+messagePushItem.getMessageUuid() + " item data id:" + messagePushItem.getPushDataId() + " item inserted:" + messagePushItem.isInserted());
				// Same leading-run rule as in insertPushItems: the first message already flagged
				// inserted ends the loop, and no later message in the array is written.
				if(messagePushItem.isInserted()) break;
				written.add(messagePushItem);
				LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
				pushDao.insertPushGroupWithMessagePushItem(messagePushItem);
				this.insertPushDataWithMessagePushItem(pushDao,messagePushItem);
				// Every device item of the message gets a device row here; its own inserted flag
				// is neither read nor set.
				for(PushItem pushItem:messagePushItem.getPushItems()){
					LOGGER.info("[PushDao][insertPushDevice][PushItem]");
					pushDao.insertPushDevice(pushItem);
					LOGGER.debug("(2)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " item inserted:" + pushItem.isInserted() + " item npushItem:" + pushItem.isNPushItem() + " item:" + pushItem.getApnsPushStatus() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc() + " toGcm:" + pushItem.getToGcm() + " toApns:" + pushItem.getToApns());
					// The three channel checks follow the same rules as in insertPushItems, and
					// the progress flags they set are the ones the catch clears.
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						if(!pushItem.isPpcProgressInserted() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
							pushDao.insertPrivatePushStatus(pushItem);
							pushItem.setPpcProgressInserted(true);
						}
					}
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						if(!pushItem.isGcmProgressInserted() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
							pushDao.insertGcmPushStatus(pushItem);
							pushItem.setGcmProgressInserted(true);
						}
					}
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
						if(!pushItem.isApnsProgressInserted() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
							pushDao.insertApnsPushStatus(pushItem);
							pushItem.setApnsProgressInserted(true);
						}
					}
				}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown, so the rows of this call roll back; the progress flags of its messages are
			// cleared so that a later call writes them again.
			for(MessagePushItem messagePushItem:written){
				for(PushItem pushItem:messagePushItem.getPushItems()){
					this.clearProgressInserted(pushItem);
				}
			}
			throw exception;
		}
	}
	
	/**
	 * List form of the message writer, with each element cast to MessagePushItem. It differs from
	 * the array form by setting each message's inserted flag once all of its device items are
	 * queued, and by clearing that flag again in the catch.
	 */
	@Deprecated
	@Transactional
	public void insertMessagePushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		List<MessagePushItem> written = new ArrayList<MessagePushItem>();
		try{
			for(int i=0;i<items.size();i++){
					// A non-MessagePushItem element fails this cast with ClassCastException, which
					// the catch logs, handles like any other failure and rethrows.
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					if(messagePushItem.isInserted()) break;
					written.add(messagePushItem);
					LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
					pushDao.insertPushGroupWithMessagePushItem(messagePushItem);
					this.insertPushDataWithMessagePushItem(pushDao,messagePushItem);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.info("[PushDao][insertPushDevice][PushItem]");
						pushDao.insertPushDevice(pushItem);
						if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
							if(!pushItem.isPpcProgressInserted() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
								LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
								pushDao.insertPrivatePushStatus(pushItem);
								pushItem.setPpcProgressInserted(true);
							}
						}
						if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
							if(!pushItem.isGcmProgressInserted() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
								LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
								pushDao.insertGcmPushStatus(pushItem);
								pushItem.setGcmProgressInserted(true);
							}
						}
						if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
							if(!pushItem.isApnsProgressInserted() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
								LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
								pushDao.insertApnsPushStatus(pushItem);
								pushItem.setApnsProgressInserted(true);
							}
						}
					}
					messagePushItem.setInserted(true);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown, so the rows of this call roll back; the flags of its messages are cleared
			// so that a later call writes them again.
			for(MessagePushItem messagePushItem:written){
				messagePushItem.setInserted(false);
				for(PushItem pushItem:messagePushItem.getPushItems()){
					this.clearProgressInserted(pushItem);
				}
			}
			throw exception;
		}
	}
	
	/**
	 * Group stage: one group row per MessagePushItem and nothing else. No flag is read or set, so
	 * each call writes a group row for every element it gets; an empty list only runs the flush.
	 */
	@Transactional
	public void insertPushGroupWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					LOGGER.debug("(3)item messageId:"+messagePushItem.getMessageUuid() + " item group id:" + messagePushItem.getPushGroupId());

					LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
					pushDao.insertPushGroupWithMessagePushItem(messagePushItem);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// The original exception is rethrown, so an unchecked mapper failure rolls the
			// transaction back; @Transactional would commit on a checked wrapper.
			throw exception;	
		}
	}
	
	/**
	 * Group stage for PushItem lists, with the same no-flag rule: every element gets a group row
	 * whatever its NPush or inserted flags, unlike in insertPushItems.
	 */
	@Transactional
	public void insertPushGroupWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
				PushItem pushItem = (PushItem)items.get(i);
				LOGGER.debug("(4)item messageId:"+pushItem.getMessageUuid() + " item group id:" + pushItem.getPushGroupId());
				LOGGER.info("[PushDao][insertPushGroup][PushItem]");
				pushDao.insertPushGroup(pushItem);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}

	/**
	 * Data stage for messages: each element goes through insertPushDataWithMessagePushItem, which
	 * picks the map or object form from dbName. No flags are touched.
	 */
	@Transactional
	public void insertPushDataWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					LOGGER.debug("(5)item messageId:"+messagePushItem.getMessageUuid() + " item group id:" + messagePushItem.getPushGroupId());
					this.insertPushDataWithMessagePushItem(pushDao,messagePushItem);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown unchanged, as in insertPushGroupWithMessagePushItems, so the transaction
			// rolls back.
			throw exception;
		}
	}
	
	/**
	 * Data stage for PushItem lists through insertPushData; like the group stage, it reads no
	 * flags and writes one data row per element.
	 */
	@Transactional
	public void insertPushDataWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(6)item messageId:"+pushItem.getMessageUuid() + " item data id:" + pushItem.getPushDataId());
					this.insertPushData(pushDao, pushItem);
			}
			sqlSessionBatch.flushStatements();
			LOGGER.debug("(6)item messageId: done2");
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * Device stage for messages: a device row for each device item not yet flagged inserted, then
	 * the message itself is flagged inserted.
	 */
	@Transactional
	public void insertPushDeviceWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(7)item messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " item inserted:" + pushItem.isInserted());
						// Flagged device items are skipped, so calling again with the same message
						// queues rows only for device items that are still unflagged.
						if(!pushItem.isInserted()){
							LOGGER.info("[PushDao][insertPushDevice][PushItem]");
							pushDao.insertPushDevice(pushItem);
							pushItem.setInserted(true);
						}
					}
					// Set even when every device item was already flagged. Both
					// insertMessagePushItems forms end their loop at a message carrying this flag.
					messagePushItem.setInserted(true);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown unchanged, so the transaction rolls back. The inserted flags already set
			// before the failure stay set.
			throw exception;
		}
	}
	
	/**
	 * Device stage for PushItem lists: a device row only for items not yet flagged inserted.
	 */
	@Transactional
	public void insertPushDeviceWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(8)item messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " item inserted:" + pushItem.isInserted());
					if(!pushItem.isInserted()){
						LOGGER.info("[PushDao][insertPushDevice][PushItem]");
						pushDao.insertPushDevice(pushItem);
						// The flag is set when the row is queued, before flushStatements sends it.
						pushItem.setInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}

	/**
	 * PPC progress stage for messages. It walks every device item of every message and queues a
	 * PPC progress row for those that pass the test below; no group, data or device rows are
	 * written.
	 */
	@Transactional
	public void insertPushDevicePpcStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(9)item device messageId:"+pushItem.getDeviceMessageUuid() + " ppc status:" + pushItem.getPpcPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isPpcProgressInserted:" + pushItem.isPpcProgressInserted() +" isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc());
						// Five conditions must all hold: toPpc is Y, the item is not delegated, no
						// PPC progress row is flagged, isFromActivemq is false and the PPC status
						// is not SUCCESS. An item that meets the first four but has a SUCCESS
						// status is left to the success stage; an item with isFromActivemq true is
						// left to insertPushDevicePpcStatusWithPushItemsForActivemq, which takes
						// PushItem lists.
						if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isPpcProgressInserted() && !pushItem.isFromActivemq() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
							pushDao.insertPrivatePushStatus(pushItem);
							pushItem.setPpcProgressInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}

	
	/**
	 * GCM counterpart of the PPC progress stage, with the same five conditions applied to toGcm,
	 * the GCM progress flag and the GCM status.
	 */
	@Transactional
	public void insertPushDeviceGcmStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(10)item device messageId:"+pushItem.getDeviceMessageUuid() + " gcm status:" + pushItem.getGcmPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isGcmProgressInserted:" + pushItem.isGcmProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toGcm:" + pushItem.getToGcm());
						if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isGcmProgressInserted() && !pushItem.isFromActivemq() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
							pushDao.insertGcmPushStatus(pushItem);
							pushItem.setGcmProgressInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * APNS counterpart of the PPC progress stage. The condition tests isFromActivemq before the
	 * progress flag, but it is the same set of five tests.
	 */
	@Transactional
	public void insertPushDeviceApnsStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(11)item device messageId:"+pushItem.getDeviceMessageUuid() + " apns stastus:" + pushItem.getApnsPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toApns:" + pushItem.getToApns());
						if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isFromActivemq() && !pushItem.isApnsProgressInserted() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
							LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
							pushDao.insertApnsPushStatus(pushItem);
							pushItem.setApnsProgressInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * PPC success stage for messages: queues a success row for each device item whose PPC status
	 * is SUCCESS and whose success flag is unset. Unlike the progress stage it does not test
	 * isFromActivemq, so items qualify whatever that flag holds.
	 */
	@Transactional
	public void insertPushDeviceSuccessPpcStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(12)item device messageId:"+pushItem.getDeviceMessageUuid() + " ppc status:" + pushItem.getPpcPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isPpcProgressInserted:" + pushItem.isPpcProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc());
						// Example: toPpc Y, undelegated, PPC status SUCCESS and success flag false
						// give one success row; the flag is then true, and a second call with the
						// same item writes nothing. The progress flag is not consulted, although
						// the debug line above prints it.
						if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isPpcSuccessInserted() && pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode()){
							LOGGER.info("[PushDao][insertPrivatePushSuccessStatus][PushItem]");
							pushDao.insertPrivatePushSuccessStatus(pushItem);
							pushItem.setPpcSuccessInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * GCM counterpart of the success stage, keyed on the GCM status and the GCM success flag.
	 */
	@Transactional
	public void insertPushDeviceSuccessGcmStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(13)item device messageId:"+pushItem.getDeviceMessageUuid() + " gcm status:" + pushItem.getGcmPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isGcmProgressInserted:" + pushItem.isGcmProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toGcm:" + pushItem.getToGcm());
						if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isGcmSuccessInserted() && pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode()){
							LOGGER.info("[PushDao][insertGcmPushSuccessStatus][PushItem]");
							pushDao.insertGcmPushSuccessStatus(pushItem);
							pushItem.setGcmSuccessInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * APNS counterpart of the success stage, keyed on the APNS status and the APNS success flag.
	 */
	@Transactional
	public void insertPushDeviceSuccessApnsStatusWithMessagePushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					MessagePushItem messagePushItem = (MessagePushItem)items.get(i);
					for(PushItem pushItem:messagePushItem.getPushItems()){
						LOGGER.debug("(14)item device messageId:"+pushItem.getDeviceMessageUuid() + " apns status:" + pushItem.getApnsPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toApns:" + pushItem.getToApns());
						if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isApnsSuccessInserted() && pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode()){
							LOGGER.info("[PushDao][insertApnsPushSuccessStatus][PushItem]");
							pushDao.insertApnsPushSuccessStatus(pushItem);
							pushItem.setApnsSuccessInserted(true);
						}
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * PPC progress stage for PushItem lists: the same five tests as the message form, applied to
	 * each element directly. Items with isFromActivemq true fail here and are left to the
	 * ForActivemq variant.
	 */
	@Transactional
	public void insertPushDevicePpcStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(15)item device messageId:"+pushItem.getDeviceMessageUuid() + " ppc status:" + pushItem.getPpcPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isPpcProgressInserted:" + pushItem.isPpcProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc());
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isPpcProgressInserted() && !pushItem.isFromActivemq() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
						pushDao.insertPrivatePushStatus(pushItem);
						pushItem.setPpcProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();			
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}

	
	/**
	 * GCM progress stage for PushItem lists; items with isFromActivemq true are skipped here.
	 */
	@Transactional
	public void insertPushDeviceGcmStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(16)item device messageId:"+pushItem.getDeviceMessageUuid() + " gcm status:" + pushItem.getGcmPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isGcmProgressInserted:" + pushItem.isGcmProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toGcm:" + pushItem.getToGcm());
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isGcmProgressInserted() && !pushItem.isFromActivemq() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
						pushDao.insertGcmPushStatus(pushItem);
						pushItem.setGcmProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * APNS progress stage for PushItem lists; items with isFromActivemq true are skipped here.
	 */
	@Transactional
	public void insertPushDeviceApnsStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(17)item device messageId:"+pushItem.getDeviceMessageUuid() + " apns status:" + pushItem.getApnsPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toApns:" + pushItem.getToApns());
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isApnsProgressInserted() && !pushItem.isFromActivemq() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
						pushDao.insertApnsPushStatus(pushItem);
						pushItem.setApnsProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	
	/**
	 * isFromActivemq variant of the PPC progress stage. Its test matches
	 * insertPushDevicePpcStatusWithPushItems except that isFromActivemq must be true, so for any
	 * one item at most one of the two methods queues a row.
	 */
	@Transactional
	public void insertPushDevicePpcStatusWithPushItemsForActivemq(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(18)item device messageId:"+pushItem.getDeviceMessageUuid() + " ppc status:" + pushItem.getPpcPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isPpcProgressInserted:" + pushItem.isPpcProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc());
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isPpcProgressInserted() && pushItem.isFromActivemq() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
						pushDao.insertPrivatePushStatus(pushItem);
						pushItem.setPpcProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}

	
	/**
	 * isFromActivemq variant of the GCM progress stage; the item's isFromActivemq must be true.
	 */
	@Transactional
	public void insertPushDeviceGcmStatusWithPushItemsForActivemq(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(19)item device messageId:"+pushItem.getDeviceMessageUuid() + " gcm status:" + pushItem.getGcmPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isGcmProgressInserted:" + pushItem.isGcmProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toGcm:" + pushItem.getToGcm());
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isGcmProgressInserted() && pushItem.isFromActivemq() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
						pushDao.insertGcmPushStatus(pushItem);
						pushItem.setGcmProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();			
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * isFromActivemq variant of the APNS progress stage; the item's isFromActivemq must be true.
	 */
	@Transactional
	public void insertPushDeviceApnsStatusWithPushItemsForActivemq(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(20)item device messageId:"+pushItem.getDeviceMessageUuid() + " apns status:" + pushItem.getApnsPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toApns:" + pushItem.getToApns());
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !pushItem.isApnsProgressInserted() && pushItem.isFromActivemq() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
						pushDao.insertApnsPushStatus(pushItem);
						pushItem.setApnsProgressInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	
	/**
	 * PPC success stage for PushItem lists. As in the message form, isFromActivemq is not tested,
	 * so this one method serves items whatever that flag holds.
	 */
	@Transactional
	public void insertPushDeviceSuccessPpcStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(21)item device messageId:"+pushItem.getDeviceMessageUuid() + " ppc status:" + pushItem.getPpcPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isPpcProgressInserted:" + pushItem.isPpcProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc());
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isPpcSuccessInserted() && !pushItem.isDelegated() && pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode()){
						LOGGER.info("[PushDao][insertPrivatePushSuccessStatus][PushItem]");
						pushDao.insertPrivatePushSuccessStatus(pushItem);
						pushItem.setPpcSuccessInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * GCM success stage for PushItem lists, keyed on the GCM status and the GCM success flag.
	 */
	@Transactional
	public void insertPushDeviceSuccessGcmStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(22)item device messageId:"+pushItem.getDeviceMessageUuid() + " gcm status:" + pushItem.getGcmPushStatus() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isGcmProgressInserted:" + pushItem.isGcmProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " toGcm:" + pushItem.getToGcm());
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isGcmSuccessInserted() && !pushItem.isDelegated() && pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode()){
						LOGGER.info("[PushDao][insertGcmPushSuccessStatus][PushItem]");
						pushDao.insertGcmPushSuccessStatus(pushItem);
						pushItem.setGcmSuccessInserted(true);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * APNS success stage for PushItem lists, keyed on the APNS status and the APNS success flag.
	 */
	@Transactional
	public void insertPushDeviceSuccessApnsStatusWithPushItems(List<?> items) throws Exception{
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(23)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " isApnsProgressInserted:" + pushItem.isApnsProgressInserted() + " isFromActivemq:" + pushItem.isFromActivemq() + " apns status:" + pushItem.getApnsPushStatus() + " toApns:" + pushItem.getToApns());
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isApnsSuccessInserted() && !pushItem.isDelegated() && pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode()){
						LOGGER.info("[PushDao][insertApnsPushSuccessStatus][PushItem]");
						pushDao.insertApnsPushSuccessStatus(pushItem);
						pushItem.setApnsSuccessInserted(true);
					}
			}
			
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	

	
	
	/**
	 * Deletes the PPC success-status row of each undelegated item whose toPpc is Y and whose PPC
	 * status is SUCCESS. No flag is read or changed, so the item's success flag is left as it was.
	 */
	@Transactional
	public void deletePushDevicePrgressPpcStatusWithPushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(24)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " ppc status:" + pushItem.getPpcPushStatus() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc() );
					// Only items with status SUCCESS are targeted; an item with any other PPC
					// status, or a delegated one, gets no delete.
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode()){
						LOGGER.info("[PushDao][deletePrivatePushSuccessStatus][PushItem]");
						pushDao.deletePrivatePushSuccessStatus(pushItem);
					}
				}						
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			// The exception is logged and not rethrown, so callers get a normal return whether or
			// not the deletes ran.
			LOGGER.error(exception.getMessage(),exception);
		}		
	}

	
	/**
	 * GCM counterpart of the PPC delete, with the same no-flag rule and the same handling of a
	 * failure, which is logged and not rethrown.
	 */
	@Transactional
	public void deletePushDevicePrgressGcmStatusWithPushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
				PushItem pushItem = (PushItem)items.get(i);
				LOGGER.debug("(25)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " gcm status:" + pushItem.getGcmPushStatus() + " isFromActivemq:" + pushItem.isFromActivemq()  + " toGcm:" + pushItem.getToGcm() );
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode()){
						LOGGER.info("[PushDao][deleteGcmPushSuccessStatus][PushItem]");
						pushDao.deleteGcmPushSuccessStatus(pushItem);
					}
				}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
		}		
	}
	
	
	/**
	 * APNS counterpart of the PPC delete; a failure is likewise logged and not rethrown.
	 */
	@Transactional
	public void deletePushDevicePrgressApnsStatusWithPushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(26)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " apns status:" + pushItem.getApnsPushStatus() + " isFromActivemq:" + pushItem.isFromActivemq() + " toApns:" + pushItem.getToApns() );
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode()){					
						LOGGER.info("[PushDao][deleteApnsPushSuccessStatus][PushItem]");
						pushDao.deleteApnsPushSuccessStatus(pushItem);
					}
				}					
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
		}		
	}

	
	/**
	 * Single-message form of the message writer: group and data rows for the message, then device
	 * and progress rows per device item. Unlike the list forms it has no inserted check at the
	 * start, so it writes the message whenever it is called.
	 */
	@Deprecated
	@Transactional
	public void insertMessagePushItem(MessagePushItem messagePushItem){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			LOGGER.info("[PushDao][insertPushGroupWithMessagePushItem][MessagePushItem]");
			pushDao.insertPushGroupWithMessagePushItem(messagePushItem);
			this.insertPushDataWithMessagePushItem(pushDao,messagePushItem);
			// Each device item gets a device row and up to three progress rows, by the same
			// channel rules as insertPushItems.
			for(PushItem pushItem:messagePushItem.getPushItems()){
				LOGGER.info("[PushDao][insertPushDevice][PushItem]");
				pushDao.insertPushDevice(pushItem);
				if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
					if(!pushItem.isPpcProgressInserted() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertPrivatePushStatus][PushItem]");
						pushDao.insertPrivatePushStatus(pushItem);
						pushItem.setPpcProgressInserted(true);
					}
				}
				if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
					if(!pushItem.isGcmProgressInserted() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertGcmPushStatus][PushItem]");
						pushDao.insertGcmPushStatus(pushItem);
						pushItem.setGcmProgressInserted(true);
					}
				}
				if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated()){
					if(!pushItem.isApnsProgressInserted() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
						LOGGER.info("[PushDao][insertApnsPushStatus][PushItem]");
						pushDao.insertApnsPushStatus(pushItem);
						pushItem.setApnsProgressInserted(true);
					}
				}
				// Set inside the device loop, so it becomes true once the first device item is
				// queued; a message with no device items is never flagged.
				messagePushItem.setInserted(true);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown, so the rows of this call roll back; the flags are cleared so that a later
			// call writes them again.
			messagePushItem.setInserted(false);
			for(PushItem pushItem:messagePushItem.getPushItems()){
				this.clearProgressInserted(pushItem);
			}
			throw exception;
		}
	}
	
	/**
	 * Queues one status update per channel for each undelegated item: a channel is updated when
	 * its to-flag is Y and its status is not SUCCESS. Example: toPpc Y with PPC status SUCCESS and
	 * toApns Y with any other status give one update, carrying the APNS type code and the APNS
	 * status.
	 */
	@Transactional
	public void updatePushItems(PushItem[] items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			// One map serves every item and channel; this works because each key a statement reads
			// is set just before that call.
			Map<String, Object> param = new HashMap<String, Object>();
			for(int i=0;i<items.length;i++){
					PushItem pushItem = items[i];
					// Preset to the PPC status for the PPC update below; the GCM and APNS branches
					// overwrite it before their own calls.
					param.put("pushStatus", pushItem.getPpcPushStatus());
					param.put("deviceMessageUuid", pushItem.getDeviceMessageUuid());	
					LOGGER.debug("(27)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " ppc status:" + pushItem.getPpcPushStatus() + " gcm status:" + pushItem.getGcmPushStatus() + " apns status:" + pushItem.getApnsPushStatus() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc() + " toGcm:" + pushItem.getToGcm() + " toApns:" + pushItem.getToApns() );
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.PPC.getCode());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.GCM.getCode());
						param.put("pushStatus", pushItem.getGcmPushStatus());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.APNS.getCode());
						param.put("pushStatus", pushItem.getApnsPushStatus());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			// Rethrown, so this array form reports failures to its caller; the list form below
			// only logs them.
			throw exception;
		}
	}

	/**
	 * List form of the status update. It sets every parameter of a channel's update right before
	 * the call, clears the map after each item, and logs failures instead of rethrowing them.
	 */
	@Transactional
	public void updatePushItems(List<?> items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			Map<String, Object> param = new HashMap<String, Object>();
			for(int i=0;i<items.size();i++){
					PushItem pushItem = (PushItem)items.get(i);
					LOGGER.debug("(28)item device messageId:"+pushItem.getDeviceMessageUuid() + " item device id:" + pushItem.getPushDeviceId() + " isDelegated:" + pushItem.isDelegated() + " ppc status:" + pushItem.getPpcPushStatus() + " gcm status:" + pushItem.getGcmPushStatus() + " apns status:" + pushItem.getApnsPushStatus() + " isFromActivemq:" + pushItem.isFromActivemq() + " toPpc:" + pushItem.getToPpc() + " toGcm:" + pushItem.getToGcm() + " toApns:" + pushItem.getToApns() );
					param.put("deviceMessageUuid", pushItem.getDeviceMessageUuid());	
					if(pushItem.getToPpc().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getPpcPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.PPC.getCode());
						param.put("pushStatus", pushItem.getPpcPushStatus());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
					if(pushItem.getToGcm().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getGcmPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.GCM.getCode());
						param.put("pushStatus", pushItem.getGcmPushStatus());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
					if(pushItem.getToApns().equalsIgnoreCase("Y") && !pushItem.isDelegated() && !(pushItem.getApnsPushStatus() == PushStatus.SUCCESS.getCode())){
						param.put("pushType", PushType.APNS.getCode());
						param.put("pushStatus", pushItem.getApnsPushStatus());
						LOGGER.info("[PushDao][updatePushStatus][HashMap]");
						pushDao.updatePushStatus(param);
					}
					// Clearing the map after each item means no key from one item can reach a
					// later item's statement.
					param.clear();
				}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			// Logged and not rethrown, so the caller gets a normal return even when an update
			// failed.
			LOGGER.error(exception.getMessage(),exception);
		}
	}
	
	/**
	 * Writes one history row per status object, in array order. The parameter is the dto
	 * PushStatus, written fully qualified because the imported PushStatus is the constant type
	 * that holds SUCCESS.
	 */
	@Transactional
	public void insertPushHistory(com.telvetia.pushserver.core.dto.PushStatus[] status){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<status.length;i++){
				com.telvetia.pushserver.core.dto.PushStatus pushStatus = status[i];
				LOGGER.debug("(29)item device messageId:"+pushStatus.getDeviceMessageUuid() + " ppc status:" + pushStatus.getPpcPushStatus() + " gcm status:" + pushStatus.getGcmPushStatus() + " apns status:" + pushStatus.getApnsPushStatus());
				LOGGER.info("[PushDao][insertPushHistory][PushStatus]");
				pushDao.insertPushHistory(pushStatus);					
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
			throw exception;
		}
	}
	
	/**
	 * List form of the history writer. Elements must be dto PushStatus objects, and any failure, a
	 * failed cast included, is logged and not rethrown.
	 */
	@Transactional
	public void insertPushHistory(List<?> statusList){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(int i=0;i<statusList.size();i++){
				com.telvetia.pushserver.core.dto.PushStatus pushStatus = (com.telvetia.pushserver.core.dto.PushStatus)statusList.get(i);
				LOGGER.debug("(30)item device messageId:"+pushStatus.getDeviceMessageUuid() + " ppc status:" + pushStatus.getPpcPushStatus() + " gcm status:" + pushStatus.getGcmPushStatus() + " apns status:" + pushStatus.getApnsPushStatus());
				LOGGER.info("[PushDao][insertPushHistory][PushStatus]");
				pushDao.insertPushHistory(pushStatus);					
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
		}
	}

	/**
	 * Queues one push key map update per PushKeyItem. A failure is logged and not rethrown, so the
	 * caller is not told of it.
	 */
	@Transactional
	public void updateGcmApnsKey(PushKeyItem[] items){
		PushDao pushDao = sqlSessionBatch.getMapper(PushDao.class);
		try{
			for(PushKeyItem pushKeyItem:items){
				LOGGER.info("[PushDao][updatePushKeyMap][PushKeyItem]");
				pushDao.updatePushKeyMap(pushKeyItem);
			}
			sqlSessionBatch.flushStatements();
		}catch(Exception exception){
			LOGGER.error(exception.getMessage(),exception);
		}
	}
	
	
	/**
	 * Renews each item's push key and uuid in the cache, in list order. An exception from the
	 * cache call ends the loop, so the items after it are not renewed.
	 */
	@Transactional
	public void insertKeepAliveMessage(List<KeepAliveItem> list,String serverInfo) throws PlatformException{
		for(KeepAliveItem item:list){ 			
 			// Only the cache lifecycle is renewed; nothing is written to the database.
 			cache.renewLifeCycleOfPushkeyFromOnlyCache(item.getPushKey(),item.getUuid());
		}		
	}
	
	
	/**
	 * Queues the data row for one PushItem. When dbName selects the map form, the item's fields
	 * are copied into a map under fixed keys and passed to insertPushDataMap; otherwise the item
	 * itself goes to insertPushData.
	 */
	private void insertPushData(PushDao pushDao, PushItem pushItem){
		Map<String, Object> map = null;
		// True when dbName is a prefix of "oracle": for "oracle" indexOf returns 0 and the map
		// form is used, while for "mysql" it returns -1 and the item form is used.
		if(("oracle").indexOf(dbName) == 0){
			map = new HashMap<String, Object>();
			map.put("pushGroupKey", pushItem.getPushGroupKey());
			map.put("pushGroupId", pushItem.getPushGroupId());
			map.put("pushDataId", pushItem.getPushDataId());
			map.put("systemId", pushItem.getSystemId());
			map.put("messageUuid", pushItem.getMessageUuid());
			map.put("pushReceiver", pushItem.getPushReceiver());
			map.put("messageType", pushItem.getMessageType());
			map.put("payload", pushItem.getPayload());
			map.put("ppcBroadcastAction", pushItem.getPpcBroadcastAction());
			map.put("ppcApplicationName", pushItem.getPpcApplicationName());
			map.put("ppcApplicationPackageName", pushItem.getPpcApplicationPackageName());
			map.put("ppcMode", pushItem.getPpcMode());			
			LOGGER.info("[PushDao][insertPushDataMap][HashMap]");
			pushDao.insertPushDataMap(map);
		}else{
			LOGGER.info("[PushDao][insertPushData][PushItem]");
			pushDao.insertPushData(pushItem);
		}
	}
	
	/**
	 * MessagePushItem version of insertPushData, with the same dbName test and the same twelve
	 * keys, sent to insertPushDataWithMessagePushItemMap or insertPushDataWithMessagePushItem.
	 */
	private void insertPushDataWithMessagePushItem(PushDao pushDao, MessagePushItem pushItem){
		Map<String, Object> map = null;
		if(("oracle").indexOf(dbName) == 0){
			map = new HashMap<String, Object>();
			map.put("pushGroupKey", pushItem.getPushGroupKey());
			map.put("pushGroupId", pushItem.getPushGroupId());
			map.put("pushDataId", pushItem.getPushDataId());
			map.put("systemId", pushItem.getSystemId());
			map.put("messageUuid", pushItem.getMessageUuid());
			map.put("pushReceiver", pushItem.getPushReceiver());
			map.put("messageType", pushItem.getMessageType());
			map.put("payload", pushItem.getPayload());
			map.put("ppcBroadcastAction", pushItem.getPpcBroadcastAction());
			map.put("ppcApplicationName", pushItem.getPpcApplicationName());
			map.put("ppcApplicationPackageName", pushItem.getPpcApplicationPackageName());
			map.put("ppcMode", pushItem.getPpcMode());			
			LOGGER.info("[PushDao][insertPushDataWithMessagePushItemMap][HashMap]");
			pushDao.insertPushDataWithMessagePushItemMap(map);
		}else{
			LOGGER.info("[PushDao][insertPushDataWithMessagePushItem][PushItem]");
			pushDao.insertPushDataWithMessagePushItem(pushItem);
		}
	}
	
	/**
	 * Clears the progress flags that the inserts set, for an item whose rows a failed call rolled
	 * back, so that a later call writes them again.
	 */
	private void clearProgressInserted(PushItem pushItem){
		// Only the three progress flags are reset. The success flags and the inserted flag are
		// left as they are; callers that need inserted reset, such as insertPushItems, do it
		// themselves.
		pushItem.setPpcProgressInserted(false);
		pushItem.setGcmProgressInserted(false);
		pushItem.setApnsProgressInserted(false);
	}

}
