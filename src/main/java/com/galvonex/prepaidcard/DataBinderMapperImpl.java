/*
 * Data binding mapper for the app module that resolves no layout, tag or BR id itself and lists
 * the data binding library's base-adapter mapper as its single dependency.
 */
package com.galvonex.prepaidcard;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
   private static final SparseIntArray emptyIdMap = new SparseIntArray(0);

   // No layout of the app uses data binding (emptyIdMap holds none), so no layout has a binding.
   @Override
   public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
      return null;
   }

   @Override
   public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views, int layoutId) {
      return null;
   }

   @Override
   public int getLayoutId(String tag) {
      // Zero is returned for every tag, so no tag is ever matched to a layout.
      return 0;
   }

   @Override
   public String convertBrIdToString(int id) {
      return null;
   }

   @Override
   public List collectDependencies() {
      // Capacity 1 fits the single mapper added below, which is the only entry the returned list
      // ever holds.
      ArrayList list = new ArrayList(1);
      list.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
      return list;
   }
}
