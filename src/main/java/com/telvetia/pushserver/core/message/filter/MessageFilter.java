package com.telvetia.pushserver.core.message.filter;

import com.telvetia.platform.exception.PlatformException;
import com.telvetia.pushserver.core.cache.PushCache;
import com.telvetia.pushserver.core.dto.PushItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Component;

/**
 * <pre>
 * [설명]
 *      - PushItem에 대한 중복 여부 확인을 통한 필터링 수행 Bean Component Class 
 * </pre>
 */
@Component
public class MessageFilter
{
   @Resource
   private PushCache cache;
   
   /**
    * 이미 캐시에 존재하는 메시지 UUID를 가진 메시지를 중복 메시지로 판별하여 중복을 제거하는 메소드
    * 
    * @param pushList
    * @return 중복이 제거된 리스트
    * @throws PlatformException
    */
   public List<PushItem> filterDuplicatedMessagesBasedOnCache(List<PushItem> pushList) throws PlatformException
   {
      // Returns a new list and leaves the input untouched. Null items are dropped.
      List<PushItem> newList = new ArrayList<PushItem>();
      
      //Message ID를 기준으로 Cache된 메시지에 대해 중복 여부를 파악하고 중복 된 메시지가 없는 것만 반환
      Iterator<PushItem> iter = pushList.iterator();
      while(iter.hasNext())
      {
         PushItem item = iter.next();
         // The cache is only read here, never updated, so two items with the same UUID in one call
         // both pass.
         if (item != null && !cache.existPushItem(item.getDeviceMessageUuid()))
         {
            newList.add(item);
         }
      }
      
      return newList;
   }
   
}
