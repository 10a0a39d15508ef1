package com.galvelia.warehouse

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import top.yukonga.miuix.kmp.basic.Text

// Lays out the shortcut tiles in a card, wrapping them into rows by screen width.
@Composable
internal fun QuickOperations(title:String,shortcuts:List<Operation>,onOpen:(Operation)->Unit){Column(verticalArrangement=Arrangement.spacedBy(8.dp)){SectionTitle(title);WmsCard(padding=PaddingValues(6.dp)){BoxWithConstraints(Modifier.fillMaxWidth()){val perRow=(if(this.maxWidth.value/LocalDensity.current.fontScale>=278f) 4 else 2).coerceAtMost(shortcuts.size).coerceAtLeast(1);Column(verticalArrangement=Arrangement.spacedBy(3.dp)){shortcuts.chunked(perRow).forEach{ row->Row(Modifier.fillMaxWidth(),horizontalArrangement=Arrangement.spacedBy(3.dp),verticalAlignment=Alignment.Top){row.forEach{item->Column(Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).clickable(role=Role.Button){onOpen(item)}.padding(horizontal=2.dp,vertical=8.dp),verticalArrangement=Arrangement.spacedBy(8.dp),horizontalAlignment=Alignment.CenterHorizontally){IconTile(item.icon,item.accent,42.dp,21.dp);Text(item.title,color=Ink,fontSize=12.sp,fontWeight=FontWeight.Medium,textAlign=TextAlign.Center,lineHeight=16.sp)}};repeat(perRow-row.size){Spacer(Modifier.weight(1f))}}}}}}}}
